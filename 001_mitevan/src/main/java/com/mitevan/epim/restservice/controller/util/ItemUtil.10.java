package com.mitevan.epim.restservice.controller.util;

import com.mitevan.epim.restservice.exception.InvalidParamException;
import com.mitevan.epim.restservice.exception.ObjNotFoundException;
import com.mitevan.epim.restservice.model.FileMappingDTO;
import com.mitevan.epim.restservice.model.ItemImportParamDTO;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.model.BfileDefinition;
import com.mitevan.epim.shared.model.BfileLayoutMapping;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BrmtDsn;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomImportCfgObj;
import com.mitevan.epim.webapps.webcm.importcfg.delegate.TemplateCustomLinkrelObj;

import java.io.BufferedReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Builds the pieces of an item import from an ItemImportParamDTO: the file layout mapping, the
 * queued sync-in job with its history row, and a job-scoped copy of an import configuration.
 */
public class ItemUtil extends BaseUtil {

	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	private SavedSetFacade saf_ = SavedSetFacade.getNewInstance();

	private AdminFacade af_ = AdminFacade.getInstance();

	private JobsFacade jf_ = JobsFacade.getInstance();

	/**
	 * Returns only mappings whose attribute id resolves in the security-filtered repository map,
	 * each carrying its column position and source name. A null mapping list yields an empty list.
	 * Unless isAltPrimKeyInd is set, InvalidParamException is thrown when no kept mapping hits the
	 * attribute whose pkey sequence number is 1.
	 */
	private List updateFileLayoutMapping(ItemImportParamDTO itemImportParam, MasterRepositoryObject mroAssociatedMasterRepository, Bsession bsUserSession) throws Exception {
		List fileLayoutMappingList = new ArrayList();
		boolean pk1Mapped = false;
		if (itemImportParam.getFileMappingList() != null) {

			HashMap<Long, BrepositoryFmtAttrMapping> rfaMap = new HashMap<Long, BrepositoryFmtAttrMapping>();
			// Keyed by format attribute id, so a later mapping with the same id replaces an
			// earlier one.
			List<BrepositoryFmtAttrMapping> repositoryFmtAttrMappingList = getRepoFmtAttrMappingListFilteredByAttrSecurityMap(mroAssociatedMasterRepository, itemImportParam.isCreateSavedSetOnlyInd(), bsUserSession);
			for (BrepositoryFmtAttrMapping brfam : repositoryFmtAttrMappingList) {
				BformatAttr bfa = brfam.getBformatAttr();
				rfaMap.put(bfa.getFormatAttrId(), brfam);
			}

			String extTaxonomyName = null;
			String extTaxonomyNodeVal = null;

			ArrayList<BrepositoryFmtAttrMapping> extRepoFmtAttrMappingList = new ArrayList<BrepositoryFmtAttrMapping>();

			if ((extTaxonomyName != null) && !extTaxonomyName.equals("") && (extTaxonomyNodeVal != null) && !extTaxonomyNodeVal.equals("")) {
				extRepoFmtAttrMappingList = null;

				if ((extRepoFmtAttrMappingList != null) && (extRepoFmtAttrMappingList.size() > 0)) {
					for (BrepositoryFmtAttrMapping brfam : extRepoFmtAttrMappingList) {
						rfaMap.put(brfam.getBformatAttr().getFormatAttrId(), brfam);
					}
				}
			}

			List xactAttrReplace = new ArrayList();
			for (FileMappingDTO mapping : itemImportParam.getFileMappingList()) {
				BfileLayoutMapping fileLayoutMapping = new BfileLayoutMapping();

				Long faId = mapping.getAttributeId();
				boolean oktoAddAttribute = true;

				// A saved-set-only import keeps just the rows flagged as primary key (pkeyInd 1)
				// and drops all other columns.
				if (itemImportParam.isCreateSavedSetOnlyInd()) {
					oktoAddAttribute = false;
				}

				if ((mapping.getPkeyInd() != null) && (mapping.getPkeyInd().intValue() == 1)) {
					oktoAddAttribute = true;
				}

				if (faId != null && !faId.equals("") && oktoAddAttribute) {
					BformatAttr bfa = ((rfaMap.get(faId) != null) ? rfaMap.get(faId).getBformatAttr() : null);
					if (bfa != null) {
						fileLayoutMapping.setBattr(bfa.getBattr());
						fileLayoutMapping.setName(bfa.getBattr().getName());
						// Only primary key number 1 satisfies the check below. Mapping key 2 alone
						// still fails.
						if (bfa.getPkeySeqNum() != null && bfa.getPkeySeqNum().intValue() == 1) {
							pk1Mapped = true;
						}
					} else {
						fileLayoutMapping.setBattr(null);
						fileLayoutMapping.setName(null);
					}
				} else {
					fileLayoutMapping.setBattr(null);
					fileLayoutMapping.setName(mapping.getSourceColName());
				}

				// Entries with no resolved attribute never reach the result, whatever name they
				// were given.
				if (fileLayoutMapping.getBattr() != null) {
					fileLayoutMapping.setColumnPosition(mapping.getColPosition());
					fileLayoutMapping.setSourceColumnName(mapping.getSourceColName());

					fileLayoutMappingList.add(fileLayoutMapping);
				}
			}
		}

		if ((itemImportParam.isAltPrimKeyInd() == false) && (pk1Mapped == false)) {
			String msg = envMgr.getMessageByLocale("error.filedef.need.one.primary.keys", bsUserSession, "You must map at least one primary keys for this repository.");
			throw new InvalidParamException(msg);
		}

		return fileLayoutMappingList;
	}

	/**
	 * Queues a sync-in job and returns its id. Options travel as "1"/"0" strings in dataHash,
	 * which is serialized with JobXmlObj into the job's XML. Job type 39 means saved-set-only and
	 * 1 means a normal sync. The history row repeats the same code, so both branches must stay in
	 * step.
	 */
	private Long makeSyncInJob(ItemImportParamDTO itemImportParam, MasterRepositoryObject mroAssociatedMasterRepository, Bview bvGivenView, Bsession bsUserSession)
			throws Exception {
		Bjob job = new Bjob();
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		job.setBview(bvGivenView);
		job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
		if (itemImportParam.isCreateSavedSetOnlyInd()) {
			job.setJobTypeCode(String.valueOf(39));
		} else {
			job.setJobTypeCode(String.valueOf(1));
		}
		job.setStatus(new Long(0));
		job.setAutoExecuteInd(new Long(0));
		job.setUserId(bsUserSession.getBuser().getUserId());
		job.setStartTime(ts);

		boolean saveAsSetInd = itemImportParam.isSaveAsSetInd();
		boolean keepValuesInd = itemImportParam.isKeepValuesInd();

		HashMap<String, Object> dataHash = new HashMap<String, Object>();

		if (itemImportParam.getLanguageId() != null) {
			Blanguage langObj = af_.getLanguage(itemImportParam.getLanguageId(), bsUserSession);
			if (langObj == null) {
				throw new ObjNotFoundException("Language", itemImportParam.getLanguageId(), "ItemImportParamDTO");
			}

			// A language flagged default gets no SYNC_TO_LANGUAGE entry. A null default flag
			// counts as non-default. An unknown language id throws ObjNotFoundException.
			if (langObj.getDefaultInd() == null || langObj.getDefaultInd().longValue() != 1) {
				dataHash.put("SYNC_TO_LANGUAGE", langObj.getExtension());
			}
		}

		if (saveAsSetInd || keepValuesInd) {
			try {
				if (saveAsSetInd) {
					boolean savedSetSendToWorkflowInd = itemImportParam.isSendSavedSetToWorkflowInd();

					dataHash.put("SAVE_AS_SET", "1");

					BsavedSet savedSet = null;
					try {
						Long savedSetId = itemImportParam.getSavedSetId().longValue();
						if (savedSetId != null) {
							savedSet = saf_.getSavedSet(savedSetId, bsUserSession);
						}
					} catch (Exception e) {
					}

					// If the saved set could be loaded, items are appended to it. If lookup failed
					// for any reason, including a null id, a new set is named from the parameters.
					if (savedSet != null) {
						// existing saved set: append to it
						dataHash.put("SAVED_SET_NAME", savedSet.getName());
						dataHash.put("SAVED_SET_DESC", savedSet.getDescription());
						dataHash.put("SAVED_SET_APPEND_IND", "yes");
						dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "1");
					} else {
						dataHash.put("SAVED_SET_NAME", itemImportParam.getSavedSetName());
						dataHash.put("SAVED_SET_DESC", itemImportParam.getSavedSetDesc());
						dataHash.put("SYNC_ADD_ITEM_TO_SAVED_SET", "0");
					}

					dataHash.put("SAVED_SET_SEND_TO_WORKFLOW", savedSetSendToWorkflowInd ? "1" : "0");
				}

				if (keepValuesInd) {
					dataHash.put("SYNC_IN_KEEP_DATA_IND", "1");
				}
			} catch (Exception e) {
				job.setAdditionalXmlData(null);
			}
		}

		boolean itemsNotInSourceSavedSetInd = itemImportParam.isItemsNotInSourceSavedSetInd();
		// Written as "0" first so the key is always present; the branch below overwrites it.
		dataHash.put("CREATE_SS_OF_DEL_ITEMS", "0");
		if (itemsNotInSourceSavedSetInd) {
			String newSavedSetName = itemImportParam.getItemsNotInSourceSavedSetName();
			dataHash.put("CREATE_SS_OF_DEL_ITEMS", "1");
			dataHash.put("SS_OF_DEL_ITEMS_NAME", newSavedSetName);
		}

		// Only the exact string "1" enables custom triggers. Null or any other value stores "2".
		if (itemImportParam.getAllowExternalTrigger() != null && itemImportParam.getAllowExternalTrigger().equals(String.valueOf(1))) {
			dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(1));
		} else {
			dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", String.valueOf(2));
		}

		if (itemImportParam.isCreateItemOnlyInd()) {
			dataHash.put("SYNC_CREATE_ONLY", "1");
		} else {
			dataHash.put("SYNC_CREATE_ONLY", "0");
		}

		if (itemImportParam.isUpdateItemOnlyInd()) {
			dataHash.put("SYNC_UPDATE_ONLY", "1");
		} else {
			dataHash.put("SYNC_UPDATE_ONLY", "0");
		}

		if (itemImportParam.isDisallowNullPKInd()) {
			dataHash.put("SYNC_DISALLOW_NULL_PK", "1");
		} else {
			dataHash.put("SYNC_DISALLOW_NULL_PK", "0");
		}

		// Null or empty encoding is sent as "DEFAULT".
		if (itemImportParam.getFileEncoding() != null && !itemImportParam.getFileEncoding().equals("")) {
			dataHash.put("SYNC_ENCODING", itemImportParam.getFileEncoding());
		} else {
			dataHash.put("SYNC_ENCODING", "DEFAULT");
		}

		if (itemImportParam.isForceFirstTimeSyncInd()) {
			dataHash.put("SYNC_FORCE_FIRST_TIME_SYNC", "1");
		} else {
			dataHash.put("SYNC_FORCE_FIRST_TIME_SYNC", "0");
		}

		// This key is written only when the flag is on. It is absent otherwise, never "0".
		if (itemImportParam.isAllowInsertWhenAltKeysAndAutoSeqInd()) {
			dataHash.put("ALT_KEY_AUTO_SEQ_INSERT", "1");
		}

		JobXmlObj jobXmlObj = new JobXmlObj();
		jobXmlObj.setValidateAfterSyncInd(new Long(0));
		jobXmlObj.setFileFormat("");
		if (itemImportParam.isValidateAfterSyncInd()) {
			jobXmlObj.setValidateAfterSyncInd(new Long(1));
		}

		jobXmlObj.setSavedSetImportOnly(new Integer(0));
		if (itemImportParam.isCreateSavedSetOnlyInd()) {
			jobXmlObj.setSavedSetImportOnly(new Integer(1));
		}

		if (itemImportParam.isIgnoreWSpaceInd()) {
			dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "1");
		} else {
			dataHash.put("SYNC_IN_IGNORE_WHITE_SPACE", "0");
		}

		// Set when any of the five file validations below is on. Error-row export and the proceed
		// option are written only in that case.
		boolean validateInd = false;

		if (itemImportParam.isValidateImportFileColumnCountInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_COUNT_KEY", "0");
		}

		if (itemImportParam.isValidateImportFileRequiredAttrInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_REQUIRED_ATTRIBUTES_KEY", "0");
		}

		if (itemImportParam.isValidateImportFileNonPKDataInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_NON_PK_DATA_KEY", "0");
		}

		if (itemImportParam.isValidateBusinessKeysInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_BUSINESS_DATA_KEY", "0");
		}

		if (itemImportParam.isValidateImportFileColumnDataTypeInd()) {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "1");
			validateInd = true;
		} else {
			dataHash.put("VALIDATE_IMPORT_FILE_COLUMN_DATA_TYPE", "0");
		}

		// export file with error rows, only when some validation is on
		dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");

		if (validateInd) {

			if (itemImportParam.isProduceExportFileWithErrorRowsInd()) {
				dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "1");
				dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", itemImportParam.getErrorRowsExportFileName());
			} else {
				dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "0");
			}

			Integer proceedOption = itemImportParam.getProceedOption();
			// Only 0, 1 or 2 are passed on. Any other value, or null, leaves
			// IMPORT_CONFIG_PROCEED_OPTION unset.
			if (proceedOption != null
					&& (proceedOption.intValue() == 0
							|| proceedOption.intValue() == 1 || proceedOption.intValue() == 2)) {
				dataHash.put("IMPORT_CONFIG_PROCEED_OPTION", proceedOption.toString());
			}
		}

		if (itemImportParam.isSyncFormatDateInd()) {
			dataHash.put("SYNC_FORMAT_DATE", "1");
		} else {
			dataHash.put("SYNC_FORMAT_DATE", "0");
		}

		if (itemImportParam.isSyncScanHtmlInd()) {
			dataHash.put("SYNC_SCAN_HTML", "1");
		} else {
			dataHash.put("SYNC_SCAN_HTML", "0");
		}

		if (itemImportParam.isSyncScanXmlInd()) {
			dataHash.put("SYNC_SCAN_XML", "1");
		} else {
			dataHash.put("SYNC_SCAN_XML", "0");
		}

		// Several keys above are always written, so the hash is attached in every run.
		if (dataHash != null && dataHash.size() > 0) {
			jobXmlObj.setDataHash(dataHash);
		}

		job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

		BjobHistory syncInHistoryVO = new BjobHistory();
		syncInHistoryVO.setJobDate(ts);
		syncInHistoryVO.setUserLogin(bsUserSession.getBuser().getLogin());
		syncInHistoryVO.setUserId(bsUserSession.getBuser().getUserId());
		// The history starts queued with all counters at zero.
		syncInHistoryVO.setStatus(EPIMConstants.PUBLISH_JOB_QUEUE);
		syncInHistoryVO.setNumInserts(new Long(0));
		syncInHistoryVO.setNumUpdates(new Long(0));
		syncInHistoryVO.setNumDeletes(new Long(0));
		syncInHistoryVO.setNumErrors(new Long(0));
		syncInHistoryVO.setProcessingCount(new Long(0));
		syncInHistoryVO.setTotalItems(new Long(0));
		syncInHistoryVO.setLogfile(" ");
		if (itemImportParam.isCreateSavedSetOnlyInd()) {
			syncInHistoryVO.setJobTypeCode(String.valueOf(39));
		} else {
			syncInHistoryVO.setJobTypeCode(String.valueOf(1));
		}

		job.setBmasterRepository(mroAssociatedMasterRepository.getMasterRepository());
		syncInHistoryVO.setBmasterRepository(mroAssociatedMasterRepository.getMasterRepository());

		getLogger().info(new StringBuilder("makeSyncInJob for: ").append(mroAssociatedMasterRepository.getMasterRepository().getName()).toString());

		// Job and history are stored together in one facade call. The returned job supplies the
		// id.
		Bjob newJob = jf_.storeJobAndSyncInHistory(job, syncInHistoryVO, bsUserSession);

		return newJob.getJobId();

	}

	/**
	 * Reads one row. Null, empty, "\n", "\r" or "\r\n" use readLine, which splits on any of those
	 * line ends. Any other delimiter is matched one character at a time, so only a
	 * single-character delimiter can end a row. With "|", the input "a||b|" gives "a", "", "b",
	 * then null, because an empty buffer at end of stream returns null rather than "".
	 */
	private static String getFileLine(BufferedReader bufReader, String rowDelimiter) throws Exception {
		String inputLine = null;

		if (rowDelimiter == null || rowDelimiter.equals("") || rowDelimiter.equals(String.valueOf('\n')) || rowDelimiter.equals(String.valueOf('\r'))
				|| rowDelimiter.equals(String.valueOf("\r\n"))) {
			inputLine = bufReader.readLine();
		} else {
			// non existing caret return, so we need to init a stringBuffer to read row delimited ourselves
			StringBuffer strBuf = new StringBuffer();
			int oneChar;
			while (true) {
				oneChar = bufReader.read();

				if (oneChar == -1) { // end_of_file no matter previous char is rowDelimiter or not
					if (strBuf.length() == 0) {
						inputLine = null;
					} else {
						inputLine = strBuf.toString();
					}
					break;

				} else {
					if (String.valueOf((char) oneChar).equals(rowDelimiter)) {
						inputLine = strBuf.toString();
						break;
					}
					strBuf.append((char) oneChar);
				}
			}
		}

		return inputLine;
	}

	/**
	 * Fills the caller's collections in header order. columnNameMap holds each name's zero-based
	 * position, and the last position wins for a repeated name. A repeated name is recorded once
	 * in duplicatedColNameMap. Headers A,B,A give list [A,B,A], map {A=2,B=1} and duplicates {A}.
	 */
	private static void processDelimitedHeaderLine(String[] inputHeaders, String delimiter, String escapeTextQualifier, HashMap<String, Long> columnNameMap,
			ArrayList<String> columnNameList, HashMap<String, String> duplicatedColNameMap) {
		HashMap<String, String> colNameToColNameMap = new HashMap<String, String>();

		int col = 0;
		for (String value : inputHeaders) {
			columnNameList.add(value);
			columnNameMap.put(value, new Long(col));
			if (colNameToColNameMap.get(value) == null) {
				colNameToColNameMap.put(value, value);
			} else {
				duplicatedColNameMap.put(value, value);
			}

			col++;
		}
	}

	/**
	 * Checks the link tree, then turns the given importConfig into a new job-scoped copy and
	 * stores it. Both importConfig and itemImportParam are changed in place. Invalid links throw
	 * InvalidParamException before anything is altered.
	 */
	public BimportConfig saveImportConfig(ItemImportParamDTO itemImportParam, MasterRepositoryObject mroAssociatedMasterRepository, BimportConfig importConfig,
			BrmtDsn remoteDataSourceToLoadImportCfg, BfileDefinition fileDef, HashMap<Long, BimportConfigDetail> linkIdToConfigDetailHash, Bsession bsUserSession) throws Exception {
		ArrayList<TemplateCustomLinkrelObj> selectedNodeList = new ArrayList<TemplateCustomLinkrelObj>();
		String rootUuid = DataAccessHelper.generateUUID();
		StringBuffer errMsg = new StringBuffer();
		HashMap<String, String> invalidNodeLinkIdToNameMap = new HashMap<String, String>();

		TemplateCustomImportCfgObj templateCustomImportCfgObj = new TemplateCustomImportCfgObj(importConfig, bsUserSession);

		// Detail UUIDs are cleared before the tree is checked under the newly generated rootUuid.
		clearTemplateImportConfigDetailUUID(templateCustomImportCfgObj);

		if (!verifyLinkTree(templateCustomImportCfgObj, templateCustomImportCfgObj.getTemplateRootRepoLinkObj(), selectedNodeList, rootUuid, errMsg, invalidNodeLinkIdToNameMap)) {
			System.err.println(new StringBuilder("inlvalid links: ").append(errMsg.toString()).toString());
			throw new InvalidParamException(errMsg.toString());
		}

		// At 1000 ms the id becomes -1000 and "Cfg" becomes "Cfg_1000_Job". A null name gives
		// "null_1000_Job". The two clock reads may differ by a millisecond.
		String suffix = new StringBuilder("_").append(String.valueOf(System.currentTimeMillis())).append("_Job").toString();

		importConfig.setImportConfigId(new Long(-System.currentTimeMillis()));
		importConfig.setName(new StringBuilder(String.valueOf(importConfig.getName())).append(suffix).toString());

		// Type null or 0 becomes 1, and 99 becomes 199. Every other type is kept.
		if ((importConfig.getTypeCode() == null) || (importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() == 0)) {
			importConfig.setTypeCode(new Long(1));
		} else if (importConfig.getTypeCode().intValue() == 99) {
			importConfig.setTypeCode(new Long(199));
		}

		importConfig.setAllLanguages(null);
		importConfig.setBfileDefinition(fileDef);
		importConfig.setBrmtDsn(remoteDataSourceToLoadImportCfg);

		if (itemImportParam.isRepositoryReplacementInd()) {
			importConfig.setRepositoryReplacementInd(1L);
		}

		HashSet<BimportConfigColumn> icColumnSet = updateTemplateImportCfgMappingDetail(itemImportParam, mroAssociatedMasterRepository, linkIdToConfigDetailHash);

		boolean usedLangExtInColumnMapping = false;
		if (importConfig.getBimportConfigDetails() != null) {
			HashMap<String, BimportConfigColumn> icColumnHash = new HashMap<String, BimportConfigColumn>();

			for (BimportConfigDetail icDetail : importConfig.getBimportConfigDetails()) {
				// Every detail's column set is replaced. It holds only columns from icColumnSet
				// whose detail id matches by int value, so unmatched details, or a null
				// icColumnSet, leave empty sets.
				HashSet<BimportConfigColumn> detailMappedColumnSet = new HashSet<BimportConfigColumn>();

				icDetail.setBimportConfigColumns(detailMappedColumnSet);

				if (icColumnSet != null) {
					for (BimportConfigColumn importConfigColumn : icColumnSet) {
						if (importConfigColumn.getBimportConfigDetail() != null
								&& importConfigColumn.getBimportConfigDetail().getImportConfigDetailId().intValue() == icDetail.getImportConfigDetailId().intValue()) {
							detailMappedColumnSet.add(importConfigColumn);
							if (importConfigColumn.getLanguageExt() != null && !importConfigColumn.getLanguageExt().equals("")) {
								usedLangExtInColumnMapping = true;
							}
						}
					}
				}
			}
		}

		// when langExt is used in any importConfigColumn, the languageId from the job parameter is ignored
		if (usedLangExtInColumnMapping == true) {
			if (itemImportParam.getLanguageId() != null) {
				System.err.println(new StringBuilder("saveImportConfig - for import job - langExt used at least in one importConfigColumn, so job parameter langugeId ")
						.append(itemImportParam.getLanguageId().toString()).append(" will be ingored").toString());
				// This clears the language on the caller's DTO, not on a copy.
				itemImportParam.setLanguageId(null);
			}
		}

		ImportConfigFacade.getInstance().storeImportConfig(importConfig, bsUserSession);

		return importConfig;
	}
}
