package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCache;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public class JobsFacade extends BaseFacade {
	
	private static EnvironmentManager	envMgr = EnvironmentManager.getInstance();

	/**
	 * Runs a stored export job. Its settings are read from the job's XML data, the user is logged
	 * in as the job owner, the history record is filled in and the export is handed to the
	 * multi-threaded engine.
	 */
	public void batchExportRepository(Bjob job, BjobHistory exportHistoryVO, Bsession bsession) throws CatalogException {
		getLogger().log(Level.INFO, "Enter");
		// A null job returns quietly, while a null session is an error.
		if(job == null) {
			getLogger().log(Level.FINE, "job is null");
			return;
		}

		if(bsession == null) {
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try {
			getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

			FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();	
			RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();

			//log in as the job's user
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);

			String pswd = null;
			// Only non-LDAP users have a stored password to decode. LDAP users log in with a null
			// password.
			if(jobUser.getLdapInd() == null || jobUser.getLdapInd().intValue() == 0) {
				pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			}

			SecurityFacade secFacade = SecurityFacade.getNewInstance();
			Bsession sessionToUse = secFacade.login(jobUser.getLogin(), pswd, false, true);

			String exportOutputPath = envMgr.getConfig("export.output.path");
			String exportLogPath = envMgr.getConfig("export.log.path");
			String exportPrefix = envMgr.getConfig("export.output.prefix", "export");

			// For repository "Parts" the prefix becomes "export-Parts", then it is reduced to a
			// valid file name.
			if(exportHistoryVO.getBjob().getBmasterRepository().getName() != null) {
				exportPrefix += "-" + exportHistoryVO.getBjob().getBmasterRepository().getName();
			}
			exportPrefix = FileUtility.getValidFileName(exportPrefix);

			String exportExt = envMgr.getConfig("export.output.ext", "csv");



			int encoding = 0;
			String encodingStr = null;
			String fileName = null;
			String language = null;
			int exportFormat = 0; //csv
			String fileFormat = null;
			BsavedSet savedSet = null;
			BpendingRequest pendingRequest = null;
			Long projectionFlag = null;
			String attachmentInd = null;
			String pendRqstAsOfDate = null;
			String[] projectionList = null;
			String taxonomyNodeValue = null;
			BuserPreference userPref = null;
			BlinkRelationship lnkRelCurrent = null;
			String whereClauseTextSearch = null;
			String includeExtendedAttrsInd = null;
			String separateDynAttrsInd = null;
			ArrayList<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
			int dataFormatInd = 0;
			boolean createZipFileFlag = true;

			//retrieve some of the parameters from the job xml field
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
			if(jobXmlObj != null) {
				fileName = jobXmlObj.getFileName();
				if(jobXmlObj.getUserPreferenceId() != null) {
					userPref = UserPreferenceFacade.getNewInstance().getUserPreference(jobXmlObj.getUserPreferenceId(), bsession);
				}
				if(jobXmlObj.getSavedSetId() != null) {
					savedSet = SavedSetFacade.getNewInstance().getSavedSet(jobXmlObj.getSavedSetId(), bsession);
				}
				if(jobXmlObj.getPendingRequestId() != null) {
					pendingRequest = PendingRequestFacade.getNewInstance().getPendingRequestById(jobXmlObj.getPendingRequestId(), false, false, bsession);
				}

				if(jobXmlObj.getLinkRelationshipId() != null) {
					lnkRelCurrent = repositoryLinkFacade.getLinkRelationship(jobXmlObj.getLinkRelationshipId(), true, bsession);
				}

				HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
				if(dataHash != null) {
					language = (String) dataHash.get("_LANGUAGE_ID");
					fileFormat = (String) dataHash.get("_FILE_FORMAT");
					String dataFormatIndStr = (String) dataHash.get("_DATA_FORMAT_IND");
					if(dataFormatIndStr != null && (dataFormatIndStr.equals("1")) ) {
						dataFormatInd = 1;
					}
					encodingStr = (String) dataHash.get("_ENCODING");
					attachmentInd = (String) dataHash.get("_ATTACHMENT_IND");
					projectionList = (String[]) dataHash.get("_PROJECTION_LIST");
					projectionFlag = (Long) dataHash.get("_PROJECTION_FLAG");
					pendRqstAsOfDate = (String) dataHash.get("_PEND_RQST_DATE");
					taxonomyNodeValue = (String) dataHash.get("_TAX_NODE");
					whereClauseTextSearch = (String) dataHash.get("_WHERE");
					includeExtendedAttrsInd = (String) dataHash.get("_INCLUDE_EXT_ATTRS");
					separateDynAttrsInd = (String) dataHash.get("_SEPARATE_DYN_ATTRS");
					String createZipFileFlagStr = (String) dataHash.get("_CREATE_ZIP_FILE");
					// Zip creation is on by default, and only the exact value "0" turns it off.
					// Likewise, only "1" enables the data format flag above.
					if(createZipFileFlagStr != null && (createZipFileFlagStr.equals("0")) ) {
						createZipFileFlag = false;
					}
					// This user preference overrides the job's _SEPARATE_DYN_ATTRS value.
					if(userPref != null && userPref.getAddCategoryAttributesInd() != null && userPref.getAddCategoryAttributesInd().intValue() == 1) {
						separateDynAttrsInd = "1";
					}


					//go into dataHash and extract the textSearchConfig info.
					int i = 0;
					Long textSearchConfigId;
					Long textSearchAndInd;
					String[] textSearchAttrValues;
					String linkRelationshipIdStr;
					String formatAttrIdStr;
					String itemStateColumnStr;
					String searchTypeCodeStr;
					String value1Str;
					String value2Str;
					String attrValuesStr;
					// Search configs are read as _TSC_ID_1, _TSC_ID_2, ... and reading stops at
					// the first missing number. The keys must therefore be consecutive from 1, as
					// createCloneJob writes them.
					do	{
						i++;		
						textSearchConfigId = (Long) dataHash.get("_TSC_ID_" + i);
						if(textSearchConfigId != null) {
							HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
							BtextSearchConfig tsc = new BtextSearchConfig();

							//--------------------------------------------------------------------------------------------
							textSearchAndInd = (Long) dataHash.get("_AND_IND_"+ i);
							tsc.setAndOrInd(textSearchAndInd);

							textSearchAttrValues = (String[]) dataHash.get("_TSC_ATTR_VALUES_"+i);
							if(textSearchAttrValues != null) {
								// Each attribute gets its own negative id: -1, -2 and so on.
								int fakeId = 0;
								int j;
								for(j=0; j < textSearchAttrValues.length; j++) {
									fakeId--;
									attrValuesStr = textSearchAttrValues[j];
									// Each entry is parsed as
									// "...;link-format+state:[_SVT_type_SVT_]searchType,value1[_DEF_VAL2_value2]",
									// with an optional "_LANG_ext_LANG_" block. For
									// "x;5-12+0:3,abc" this gives link "5", format attr "12", item
									// state "0", search type "3" and value1 "abc".
									int semicPosition = attrValuesStr.indexOf(";");
									// The dash is searched only after the semicolon, so dashes
									// before it do not cut the link id short. The plus, colon and
									// comma are the first ones anywhere in the string, so only
									// value1 and value2 may contain them.
									int dashPosition = attrValuesStr.indexOf("-",semicPosition+1);
									int plusPosition = attrValuesStr.indexOf("+");
									int colonPosition = attrValuesStr.indexOf(":");                        
									int commaPosition = attrValuesStr.indexOf(",");
									int defVal2Position = attrValuesStr.indexOf("_DEF_VAL2_");
									int searchValueTypePos = attrValuesStr.indexOf("_SVT_");
									int langExtBeginPos = attrValuesStr.indexOf("_LANG_");
									int langExtEndPos = attrValuesStr.indexOf("_LANG_", (langExtBeginPos+5));
									String searchValueTypeStr;
									int searchValueTypeAdd = 0;

									// A marker found at index 0 is treated as absent, as is a
									// missing one.
									if(searchValueTypePos > 0) {
										searchValueTypeStr = "";
										int nextSVTPos = attrValuesStr.indexOf("_SVT_",(searchValueTypePos+5));
										searchValueTypeStr = attrValuesStr.substring(searchValueTypePos+5,nextSVTPos);
										searchValueTypeAdd = 10 + searchValueTypeStr.length();
									} else {
										searchValueTypeStr = "";
									}


									//------------- parse out the substrings ---------------------------------
									linkRelationshipIdStr = attrValuesStr.substring(semicPosition+1,dashPosition);
									formatAttrIdStr = attrValuesStr.substring(dashPosition+1,plusPosition);
									itemStateColumnStr = attrValuesStr.substring(plusPosition+1,colonPosition);
									// The search type code starts right after the colon, or after
									// a "_SVT_type_SVT_" block placed directly behind it. For
									// ":_SVT_AB_SVT_3,x" the offset is 10 + 2 = 12, so the code
									// "3" is read from colon + 13 up to the first comma.
									searchTypeCodeStr = attrValuesStr.substring(colonPosition + searchValueTypeAdd+1, commaPosition);
									// A search type of "-1" is stored as 0.
									if (searchTypeCodeStr.equals("-1")) {
										searchTypeCodeStr = "0";
									}

									value1Str = attrValuesStr.substring(commaPosition+1);
									value2Str = "";
									// "_DEF_VAL2_" is 10 characters long, so value2 is everything
									// after it. Without the marker, value1 runs to the end of the
									// string.
									if(defVal2Position > 0) {
										value1Str = attrValuesStr.substring(commaPosition+1,defVal2Position);
										value2Str = attrValuesStr.substring(defVal2Position + 10);
									}
									//-------------- construct textSearchConfigAttr Value Object ---------------
									BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
									tsca.setTextSearchConfigAttrId(new Long(fakeId));
									textSearchConfigAttrsHashSet.add(tsca);
									tsca.setDefaultValue(value1Str);
									tsca.setDefaultValue2(value2Str);
									tsca.setSearchValueType(searchValueTypeStr);
									//------------construct one of formatAttribute or LinkRelationship or nothing.
									if (!formatAttrIdStr.equalsIgnoreCase("0")) {
										BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrIdStr));
										tsca.setBformatAttr(fa);
									}
									if (!linkRelationshipIdStr.equalsIgnoreCase("0")) {
										BlinkRelationship blr = repositoryLinkFacade.getLinkRelationship(new Long(linkRelationshipIdStr), bsession);
										tsca.setBlinkRelationship(blr);
									}
									if (!itemStateColumnStr.equalsIgnoreCase("0") ) {
										tsca.setItemStateColumn(new Long(itemStateColumnStr));
									}
									// The language extension sits between two "_LANG_" markers. An
									// extension missing from the language cache leaves the
									// attribute without a language.
									if(langExtBeginPos > 0) {
										String langExt = attrValuesStr.substring(langExtBeginPos + 6, langExtEndPos);
										setBlanguageForExport: {
											if(langExt != null) {
												HashMap<String, Blanguage> langExtMap = DataCache.getLanguageExtHash();
												Blanguage lang = langExtMap.get(langExt);
												if(lang != null) {
													tsca.setBlanguage(lang);
												}
											}
										}
									}

									tsca.setSearchTypeCode(new Long(searchTypeCodeStr));
								}
							}
							tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
							tscList.add(tsc);	
						}	
					}
					while(textSearchConfigId != null);// do until no more searchattributes are specified.
				}
			}



			encoding = 0;
			if(encodingStr != null && !(encodingStr == null || encodingStr.equals(""))) {
				try {
					encoding = Integer.parseInt(encodingStr.trim());
				}
				catch (Exception e) {
					//we shall continue with default encoding if parse fails
					encoding = 0;
				}
			}



			// Format codes: csv 0, xls 1, xml 2, db 3, xlsx 4, json 9. "db" keeps the configured
			// extension. Null or unknown formats stay csv with the configured extension.
			if(fileFormat != null && fileFormat.equalsIgnoreCase("xls")) {
				exportExt = "xls";
				exportFormat = 1;
			} else if(fileFormat != null && fileFormat.equalsIgnoreCase("xlsx")) {
				exportExt = "xlsx";
				exportFormat = 4;
			} else if(fileFormat != null && fileFormat.equalsIgnoreCase("xml")) {
				exportExt = "xml";
				exportFormat = 2;
			} else if(fileFormat != null && fileFormat.equalsIgnoreCase("db")) {
				exportFormat = 3;
			} else if(fileFormat != null && fileFormat.equalsIgnoreCase("json")) {
				exportExt = "json";
				exportFormat = 9;
			}

			//set default file name if not provided
			if(fileName == null || fileName.length() == 0) {
				File exportFile = FileUtility.generateUniqueFile(exportOutputPath, exportPrefix, exportExt);
				fileName = exportFile.getName();
			} else if (fileName.indexOf('.') <= 0) {
				fileName = fileName + "." + exportExt;
			}
			exportHistoryVO.setFilename(fileName);


			File logFile = FileUtility.generateUniqueFile(exportLogPath, exportPrefix, "log");
			exportHistoryVO.setLogfile(logFile.getName());

			// History is stored with the file and log names before the export starts.
			HistoryFacade.getNewInstance().storeJobHistory(exportHistoryVO, bsession);

			// The export runs under the job owner's session. The lookups above use the caller's
			// session.
			CatalogExportEngine exportEngine = new CatalogExportEngine(sessionToUse);
			exportEngine.exportMultiThreadJob(exportHistoryVO,  userPref, whereClauseTextSearch, tscList,
					savedSet, pendingRequest, projectionList, projectionFlag,
					attachmentInd, exportFormat, pendRqstAsOfDate,
					lnkRelCurrent, taxonomyNodeValue, 
					includeExtendedAttrsInd, separateDynAttrsInd, encoding,
					language, dataFormatInd, createZipFileFlag);

			getLogger().fine("Done sending validation message for job id = " + job.getJobId());
		}
		catch(Exception e) {
			e.printStackTrace();
			getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);

			// The job is finalized with status -1 before the wrapped exception is thrown.
			job = finalizeExportBatchJob(job, -1, exportHistoryVO, bsession);

			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}finally {
			getLogger().log(Level.INFO, "Exit");
		}
	}

	/**
	 * Creates and stores a queued clone job and its history record, and returns the new job id.
	 */
	public Long createCloneJob(BmasterRepository repo, ArrayList<BtextSearchConfig> tsConfigList, BsavedSet savedSet,
			boolean allowTriggers, Long importConfigId, Bsession bsession) throws CatalogException {
		Long jobId = null;

		try {
			getLogger().log(Level.INFO, "Enter");
			ArrayList<BtextSearchConfig> textSearchConfigList = clearTextSearchConfigList(tsConfigList);

			// A clone job needs at least one search config or a saved set.
			if (    (textSearchConfigList == null || textSearchConfigList.size() == 0)
					&& (savedSet == null)  ) {
				getLogger().log(Level.SEVERE, "EXCEPTION: cannot create Clone job with no searchConfig or savedSet");
				Object[] vargs = {};
				throw new CatalogException("jobs.facade", "catalog.error.TaxonomyNodeSequence.setupJob",vargs, bsession);
			}
			Bjob job = new Bjob();
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			job.setBmasterRepository(repo);
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			job.setJobTypeCode(String.valueOf(41));
			job.setStatus(new Long(0L));
			job.setAutoExecuteInd(new Long(0));
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(0));
			job.setStartTime(ts);


			//generate additional xml data
			try {
				JobXmlObj jobXmlObj = new JobXmlObj();

				HashMap<String, Object> dataHash = new HashMap<String, Object>();
				String textSearchConfigIdStr;
				String andStr;
				String attrValuesStr[];
				if(textSearchConfigList != null) {
					int i = 0;
					Iterator<BtextSearchConfig> iter = textSearchConfigList.iterator();
					BtextSearchConfig curSearchConfig;
					while(iter.hasNext()) {
						curSearchConfig = (BtextSearchConfig)iter.next();
						i++;
						textSearchConfigIdStr = "0";
						// A config without an id is stored as 0 instead of being left out. A null
						// here would end the numbered read loop in batchExportRepository early.
						if(curSearchConfig.getTextSearchConfigId() != null) {
							textSearchConfigIdStr = curSearchConfig.getTextSearchConfigId().toString();
						}
						// Keys are numbered from 1 in iteration order, the same scheme
						// batchExportRepository reads back.
						dataHash.put("_TSC_ID_" + i, new Long(textSearchConfigIdStr));

						andStr = "0";
						if((curSearchConfig != null) && (curSearchConfig.getAndOrInd() != null) && (curSearchConfig.getAndOrInd().intValue() == 1)) {
							andStr = "1";
						}
						dataHash.put("_AND_IND_" + i, new Long(andStr));

						attrValuesStr = EPIMUtility.constructAttrValuesStrArray(curSearchConfig);
						dataHash.put("_TSC_ATTR_VALUES_" + i, attrValuesStr);
					}//end - while - through all of the textSearchConfig objects.
				}


				//get savedSetId
				if(savedSet != null)
					jobXmlObj.setSavedSetId(savedSet.getSavedSetId());

				//do the allowTriggers processing
				if(allowTriggers) {
					// The flag is stored as the string "1" or "0".
					dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", "1");
				} else {
					dataHash.put("SYNC_ALLOW_CUSTOM_TRIGGERS", "0");
				}

				jobXmlObj.setDataHash(dataHash);		
				jobXmlObj.setImportConfigId(importConfigId);
				job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));

			}
			catch (Exception e) {
				job.setAdditionalXmlData(new String());
			}


			BjobHistory exportHistory = new BjobHistory();
			exportHistory.setBmasterRepository(repo);
			exportHistory.setJobDate(ts);
			exportHistory.setUserLogin(bsession.getBuser().getLogin());
			exportHistory.setUserId(bsession.getBuser().getUserId());
			exportHistory.setStatus(EPIMConstants.CLONE_JOB_QUEUE);
			exportHistory.setLogfile(" ");
			exportHistory.setProcessingCount(new Long(0));
			exportHistory.setTotalItems(new Long(0));
			exportHistory.setNumItemErrors(new Long(0));
			exportHistory.setJobTypeCode(Integer.toString(41));

			JobsFacade.getInstance().storeJobAndExportHistory(job, exportHistory, bsession);			
			jobId = job.getJobId();
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: error during create Clone job.  msg: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "catalog.error.Clone.setupJob", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return jobId;
	}

	/**
	 * Creates and stores a queued validate exchange template job. The saved set is optional and no
	 * search configs are stored.
	 */
	public Long createValidateExchangeTemplateJob(BmasterRepository repo, BsavedSet savedSet, 
			Long importConfigId, Bsession bsession) throws CatalogException {
		Long jobId = null;

		try {
			getLogger().log(Level.INFO, "Enter");

			Bjob job = new Bjob();
			Timestamp ts = new Timestamp(System.currentTimeMillis());
			job.setBmasterRepository(repo);
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			job.setJobTypeCode(String.valueOf(54));
			job.setStatus(new Long(0L));
			job.setAutoExecuteInd(new Long(0));
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(0));
			job.setStartTime(ts);

			//generate additional xml data
			try {
				JobXmlObj jobXmlObj = new JobXmlObj();

				HashMap<String, Object> dataHash = new HashMap<String, Object>();
				//get savedSetId
				if(savedSet != null) {
					jobXmlObj.setSavedSetId(savedSet.getSavedSetId());
				}
				jobXmlObj.setDataHash(dataHash);		
				jobXmlObj.setImportConfigId(importConfigId);
				job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
			}
			catch (Exception e) {
				job.setAdditionalXmlData(new String());
			}

			BjobHistory exportHistory = new BjobHistory();
			exportHistory.setBmasterRepository(repo);
			exportHistory.setJobDate(ts);
			exportHistory.setUserLogin(bsession.getBuser().getLogin());
			exportHistory.setUserId(bsession.getBuser().getUserId());
			exportHistory.setStatus(EPIMConstants.VALIDATION_JOB_QUEUE);
			exportHistory.setLogfile(" ");
			exportHistory.setProcessingCount(new Long(0));
			exportHistory.setTotalItems(new Long(0));
			exportHistory.setNumItemErrors(new Long(0));
			exportHistory.setJobTypeCode(Integer.toString(54));

			JobsFacade.getInstance().storeJobAndExportHistory(job, exportHistory, bsession);			
			jobId = job.getJobId();
		}
		catch(Exception e) {
			getLogger().log(Level.SEVERE, "EXCEPTION: error during create Validate Exchange Template job.  msg: " + e.getMessage());
			Object[] vargs = {};
			throw new CatalogException("jobs.facade", "catalog.error.Clone.setupJob", vargs, e, bsession);
		}
		getLogger().log(Level.INFO, "Exit");
		return jobId;
	}

	
	/**
	 * Posts an empty JSON body to the getScenarios endpoint on the configured host and parses the
	 * reply as a JSON object. A reply that is not a JSON object makes the constructor throw.
	 */
	private JSONObject getDeduplicationScenarioResult() throws Exception {
		
		String host = envMgr.getConfig("deduplication.host", "dedup-service.example");
		String apiKey = envMgr.getConfig("deduplication.apiKey", "YOUR_API_KEY");
		
		String uri = "http://" + host + "/api/v1/getScenarios?apiKey=" + apiKey + "&appId=7&withLineage=true";
		RestTemplate restTemplate = new RestTemplate();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		String input = "";
		HttpEntity<String> request = new HttpEntity<String>(input, headers);
		String result = restTemplate.postForObject(uri, request, String.class);
		JSONObject json = new JSONObject(result);
		return json;
	}

}
