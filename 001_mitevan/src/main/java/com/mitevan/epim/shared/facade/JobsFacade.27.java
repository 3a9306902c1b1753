package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogCloneEngine;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Builds and stores queued jobs with their histories, and runs the deduplication and clone jobs.
 * Every failure is rethrown as a CatalogException carrying the session.
 */
public class JobsFacade extends BaseFacade
{
	/**
	 * One shared configuration source for all instances.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	//---------------------------------------------------------------------------------
	/**
	 * create a DEDUPLICATION job.
	 *
	 * @param repo
	 * @param scenarioName
	 * @param bsession
	 * @return jobId
	 * @throws CatalogException
	 */
	public Long createDeduplicationJob(BmasterRepository repo, String scenarioName, Bsession bsession)
	throws CatalogException
	{
		Long jobId = null;
		try
		{
			getLogger().log(Level.INFO, "Enter");
			// find the consolidated and match tables associated with this scenario
			JSONObject resultObj = getDeduplicationScenarioResult();
			StringBuffer consolidatedTableName = new StringBuffer();
			StringBuffer matchTableName = new StringBuffer();
			// The table names come back through the two buffers. If no scenario matches, or no
			// specification has match runs, both stay empty and the job is still created with
			// empty table names.
			getScenarioTableNames(resultObj, scenarioName, consolidatedTableName, matchTableName);
			getLogger().log(Level.INFO, new StringBuilder("consolidatedTableName = ").append(consolidatedTableName.toString()).toString());
			getLogger().log(Level.INFO, new StringBuilder("matchTableName = ").append(matchTableName.toString()).toString());

			Bjob job = new Bjob();
			Timestamp ts = new Timestamp(System.currentTimeMillis());

			// Job
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			// The job and its history both carry type code 51, and the two must agree.
			job.setJobTypeCode(String.valueOf(51));
			job.setStatus(new Long(0));
			job.setAutoExecuteInd(new Long(0));
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(0));
			job.setStartTime(ts);
			job.setBmasterRepository(repo);

			// JobXmlObj
			try
			{
				JobXmlObj jobXmlObj = new JobXmlObj();
				HashMap<String, Object> dataHash = new HashMap<String, Object>();
				// The repository id is stored as a String because
				// createDeduplicationResultImportJob reads it back with a String cast.
				dataHash.put("SYNC_DEDUP_REPO", repo.getMasterRepositoryId().toString());
				// These keys must match the ones read in createDeduplicationResultImportJob and
				// doDeduplicationJob.
				dataHash.put("SYNC_DEDUP_CONSOLIDATED_TBL", consolidatedTableName.toString());
				dataHash.put("SYNC_DEDUP_MATCHED_TBL", matchTableName.toString());
				dataHash.put("SYNC_DEDUP_SCENARIO", scenarioName);
				jobXmlObj.setDataHash(dataHash);
				job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));		
			}
			catch (Exception e)
			{
				// If serialization fails, the job is still stored, with empty XML. Readers of this
				// job then find no data hash and treat every value as null.
				job.setAdditionalXmlData(new String());
			}

			// JobHistory
			BjobHistory aHistory = new BjobHistory();
			aHistory.setJobDate(ts);
			aHistory.setUserLogin(bsession.getBuser().getLogin());
			aHistory.setUserId(bsession.getBuser().getUserId());
			// The job starts queued. doDeduplicationJob moves it to running.
			aHistory.setStatus(EPIMConstants.DEDUPLICATION_JOB_QUEUE);
			// A single space until the run step sets the generated log file name.
			aHistory.setLogfile(" ");
			aHistory.setProcessingCount(new Long(0));
			aHistory.setTotalItems(new Long(0));
			aHistory.setNumItemErrors(new Long(0));
			aHistory.setJobTypeCode(Integer.toString(51));

			// store Job and JobHistory
			getInstance().storeJobAndExportHistory(job, aHistory, bsession);
			// The id is read after storing, because storeJobAndExportHistory fills it in.
			jobId = job.getJobId();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: error during create DEDUPLICATION job.  msg: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "catalog.error.Deduplication.setupJob", vargs, e, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return jobId;
	}

	//---------------------------------------------------------------------------------
	/**
	 * create a DEDUPLICATION import job.
	 *
	 * @param deduplicationJob
	 * @param bsession
	 * @return jobId
	 * @throws CatalogException
	 */
	public Long createDeduplicationResultImportJob(Bjob deduplicationJob, Bsession bsession)
	throws CatalogException
	{
		Long jobId = null;
		try
		{
			getLogger().log(Level.INFO, "Enter");
			Bjob job = new Bjob();
			Timestamp ts = new Timestamp(System.currentTimeMillis());

			// Job
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			// Type code 52 is set on both the job and its history.
			job.setJobTypeCode(String.valueOf(52));
			job.setStatus(new Long(0));
			job.setAutoExecuteInd(new Long(0));
			// The import job works on the same repository as the deduplication job it follows.
			job.setBmasterRepository(deduplicationJob.getBmasterRepository());
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(0));
			job.setStartTime(ts);

			// JobXmlObj
			HashMap<String, Object> dataHash = null;
			// A job without XML, or without a data hash, leaves the repository and table names
			// null. They are copied into the new job as null.
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(deduplicationJob.getAdditionalXmlData());
			String consolidatedTableName = null;
			String matchedTableName = null;
			String repoId = null;
			if (jobXmlObj != null)
			{
				dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
				if (dataHash != null)
				{
					repoId = (String) dataHash.get("SYNC_DEDUP_REPO");
					consolidatedTableName = (String) dataHash.get("SYNC_DEDUP_CONSOLIDATED_TBL");
					matchedTableName = (String) dataHash.get("SYNC_DEDUP_MATCHED_TBL");
				}
			}
			try
			{
				jobXmlObj = new JobXmlObj();
				dataHash = new HashMap<String, Object>();
				// Marks the job as an import. The scenario name is not carried over.
				dataHash.put("SYNC_DEDUP_IMPORT", "1");
				dataHash.put("SYNC_DEDUP_REPO", repoId);
				dataHash.put("SYNC_DEDUP_CONSOLIDATED_TBL", consolidatedTableName);
				dataHash.put("SYNC_DEDUP_MATCHED_TBL", matchedTableName);
				jobXmlObj.setDataHash(dataHash);
				job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));		
			}
			catch (Exception e)
			{
				job.setAdditionalXmlData(new String());
			}

			// JobHistory
			BjobHistory exportHistory = new BjobHistory();
			exportHistory.setJobDate(ts);
			exportHistory.setUserLogin(bsession.getBuser().getLogin());
			exportHistory.setUserId(bsession.getBuser().getUserId());
			exportHistory.setStatus(EPIMConstants.DEDUPLICATION_IMPORT_JOB_QUEUE);
			exportHistory.setLogfile(" ");
			exportHistory.setProcessingCount(new Long(0));
			exportHistory.setTotalItems(new Long(0));
			exportHistory.setNumItemErrors(new Long(0));
			exportHistory.setJobTypeCode(Integer.toString(52));

			// store Job and JobHistory
			getInstance().storeJobAndExportHistory(job, exportHistory, bsession);
			jobId = job.getJobId();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: error during create DeduplicationResultImport job.  msg: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "catalog.error.Deduplication.import.setupJob", vargs, e, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return jobId;
	}

	//---------------------------------------------------------------------
	/**
	 * do the deduplication.
	 * @param job
	 * @param historyVO
	 * @param bsession
	 * @return boolean, true if job is null, otherwise false
	 * @throws CatalogException
	 */
	public boolean doDeduplicationJob(Bjob job, BjobHistory historyVO, Bsession bsession)
	throws CatalogException
	{
		getLogger().log(Level.INFO, "Enter");
		// A null job counts as handled: it returns true without touching the history.
		if (job == null)
		{
			getLogger().log(Level.FINE, "job is null");
			return true;
		}
		// The session is checked only after the job, so a null job with a null session returns
		// true instead of throwing.
		if (bsession == null)
		{
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try
		{
			getLogger().log(Level.FINE, new StringBuilder("Enter - jobId: ").append(job.getJobId()).toString());
			String logPath = envMgr.getConfig("export.log.path");
			String host = envMgr.getConfig("deduplication.host", "dedup.example:8080");
			String apiKey = envMgr.getConfig("deduplication.apiKey", "YOUR_API_KEY");

			// JobXmlObj
			HashMap<String, Object> dataHash = null;	
			JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
			String scenarioName = null;
			if (jobXmlObj != null)
			{
				dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
				if (dataHash != null)
				{
					String s = (String) dataHash.get("SYNC_DEDUP_REPO");
					scenarioName = (String) dataHash.get("SYNC_DEDUP_SCENARIO");
				}
			}

			// set up logging for history
			String logPrefix = "Deduplication";
			File logFile = FileUtility.generateUniqueFile(logPath, logPrefix, "log");
			// Cut the path at the last occurrence of the prefix so that only the file name is
			// stored in the history. Using the last occurrence means a directory that also
			// contains "Deduplication" is still skipped. For example,
			// "/logs/Deduplication/Deduplication_7.log" becomes "Deduplication_7.log".
			int fileNameStartPos = logFile.getPath().lastIndexOf(logPrefix);
			String logFileName = logFile.getPath().substring(fileNameStartPos);
			historyVO.setLogfile(logFileName);
			// The history is stored as running, with its log name, before the service is called.
			historyVO.setStatus(EPIMConstants.DEDUPLICATION_JOB_RUNNING);
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);

			// call the deduplication service to run the scenario
			RestTemplate restTemplate = new RestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			String uri = new StringBuilder("http://").append(host).append("/api/v1/executeJob").toString();
			// JSONObject.quote escapes the scenario name and adds the surrounding quotes, so names
			// with quotes or backslashes still give valid JSON.
			String input = new StringBuilder("{\"apiKey\":\"")
				.append(apiKey)
			.append("\",\"appId\":\"YOUR_APP_ID\",\"operation\":{\"opName\": \"RunScenario\", \"opParams\": {\"scenario\": ")
			.append(JSONObject.quote(scenarioName))
			.append(", \"parameters\": {}}}}")
			.toString();
			HttpEntity<String> request = new HttpEntity<String>(input, headers);
			// With RestTemplate's default error handling, a non-2xx reply or an I/O failure throws
			// here and is rethrown as a CatalogException below.
			String result = restTemplate.postForObject(uri, request, String.class);
			System.out.println(new StringBuilder("result = ").append(result).toString());
			getLogger().log(Level.FINE, new StringBuilder("executeJob() result = ").append(result).toString());

			getLogger().fine(new StringBuilder("Deduplication job initiated for job id = ").append(job.getJobId()).toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString(), e);
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally
		{
			getLogger().log(Level.INFO, "Exit");
		}
		// Returns once the service has accepted the request. It does not wait for the scenario to
		// finish.
		return false;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Get the names of any Deduplication scenarios associated with a particular master repository
	 *
	 * @param repo
	 * @param bsession
	 * @return JSONObject
	 * @throws CatalogException
	 */
	public JSONObject getDeduplicationScenarios(BmasterRepository repo, Bsession bsession)
	throws CatalogException
	{
		getLogger().log(Level.INFO, "Enter");
		JSONObject json = new JSONObject();
		// A null repository yields null rather than an empty object, and this is checked before
		// the session.
		if (repo == null)
		{
			getLogger().log(Level.FINE, "repo is null");
			return null;
		}
		if (bsession == null)
		{
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}
		try
		{
			getLogger().log(Level.FINE, new StringBuilder("Enter - repoId: ").append(repo.getMasterRepositoryId()).toString());

			// Determine MDR name
			String viewType = envMgr.getConfig("snapshot.view.use.repo.name", "0");
			String friendlyViewName = repo.getName();
			// With the default "0", scenarios are matched against the repository's tab name. Any
			// other value matches against its name.
			if (viewType.equals("0"))
			{
				friendlyViewName = repo.getTabName();
			}

			// get list of Deduplication scenarios associated with specified repository
			JSONObject resultObj = getDeduplicationScenarioResult();
			JSONArray resultArray = resultObj.getJSONArray("result"); // get list of scenarios, each an entry in the array

			ArrayList<String> scenarioList = new ArrayList<String>();
			for (int i = 0; i < resultArray.length(); i++)
			{
				// get the name and lineage for this scenario
				JSONObject scenarioObj = resultArray.getJSONObject(i);
				String scenarioName = scenarioObj.getString("name");
				JSONObject lineageObj = scenarioObj.getJSONObject("lineage");
				JSONArray tInputArray = lineageObj.getJSONArray("tablesInput");

				// keep the scenario if its first input table is the MDR
				String tableName = null;
				// Only the first input table of a scenario is compared, ignoring case.
				if (tInputArray != null && tInputArray.length() > 0)
				{
					JSONObject tInputObj = tInputArray.getJSONObject(0);
					tableName = tInputObj.getString("tableName");
					if (tableName.equalsIgnoreCase(friendlyViewName))
					{
						System.out.println(new StringBuilder("scenarioName = ").append(scenarioName).toString());
						System.out.println(new StringBuilder("   tableName = ").append(tableName).toString());
						scenarioList.add(scenarioName);
					}
				}
			}
			for (int i = 0; i < scenarioList.size(); i++)
			{
				json.put("scenarioName", scenarioList.get(i));
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString(), e);
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally
		{
			getLogger().log(Level.INFO, "Exit");
		}
		return json;
	}

	//------------------------------------------------------------------------------------------------
	/**
	 * Determine consolidated and match table names associated with the specified scenario
	 *
	 * @param resultObj
	 * @param scenarioName
	 * @param consolidatedTableName
	 * @param matchTableName
	 * @throws Exception
	 */
	private void getScenarioTableNames(JSONObject resultObj, String scenarioName,
			StringBuffer consolidatedTableName, StringBuffer matchTableName)
	throws Exception
	{
		getLogger().log(Level.INFO, "Enter");

		JSONArray resultArray = resultObj.getJSONArray("result"); // get list of scenarios, each an entry in the array

		// get tables associated with specified scenario
		for (int i = 0; i < resultArray.length(); i++)
		{
			// get the name and lineage for this scenario
			JSONObject scenarioObj = resultArray.getJSONObject(i);
			String thisScenario = scenarioObj.getString("name");
			// Names are compared ignoring case. Every matching scenario appends to the buffers, so
			// two names that differ only in case would concatenate their table names.
			if (thisScenario.equalsIgnoreCase(scenarioName))
			{
				JSONObject lineageObj = scenarioObj.getJSONObject("lineage");
				JSONArray specArray = lineageObj.getJSONArray("specifications");
				if (specArray != null && specArray.length() > 0)
				{
					// use the first specification that has match runs to get the consolidated and match table names
					boolean done = false;
					int j = 0;
					// Take the first specification that has at least one match run. Specifications
					// without match runs are skipped.
					while (done != true && j < specArray.length())
					{
						JSONObject specObj = specArray.getJSONObject(j);
						// getJSONArray throws if "matchRuns" is absent, which aborts the lookup
						// and the job creation.
						JSONArray matchRunsArray = specObj.getJSONArray("matchRuns");
						if (matchRunsArray != null && matchRunsArray.length() > 0)
						{
							done = true;
							String cTableName = specObj.getString("consolidatedTableName");
							String mTableName = specObj.getString("matchTableName");
							System.out.println(new StringBuilder("   consolidatedTableName = ").append(cTableName).toString());
							System.out.println(new StringBuilder("   matchTableName = ").append(mTableName).toString());
							consolidatedTableName.append(cTableName);
							matchTableName.append(mTableName);
						}
						j++;
					}
				}
			}
		}
		getLogger().log(Level.INFO, "Exit");
	}

	//---------------------------------------------------------------------------------
	/**
	 * create a code set import job.
	 *
	 * @param codeSet
	 * @param fullFileName
	 * @param encoding
	 * @param delimiter
	 * @param isAdd
	 * @param isUpdate
	 * @param isDelete
	 * @param bsession
	 * @return jobId
	 * @throws CatalogException
	 */
	public Long createCodeSetImportJob(BcodeSet codeSet, String fullFileName, String encoding, String delimiter,
			boolean isAdd, boolean isUpdate, boolean isDelete, Bsession bsession)
	throws CatalogException
	{
		Long jobId = null;
		try
		{
			getLogger().log(Level.INFO, "Enter");
			Bjob job = new Bjob();
			Timestamp ts = new Timestamp(System.currentTimeMillis());

			// Job
			job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
			// Type code 48 is set on both the job and its history.
			job.setJobTypeCode(String.valueOf(48));
			job.setStatus(new Long(0));
			job.setAutoExecuteInd(new Long(0));
			job.setUserId(bsession.getBuser().getUserId());
			job.setBatchInd(new Long(0));
			job.setStartTime(ts);

			// JobXmlObj
			try
			{
				JobXmlObj jobXmlObj = new JobXmlObj();
				HashMap<String, Object> dataHash = new HashMap<String, Object>();
				dataHash.put("CODE_SET_ID", codeSet.getCodeSetId());
				dataHash.put("FILENAME", fullFileName);
				dataHash.put("ENCODING", encoding);
				dataHash.put("DELIMITER", delimiter);
				// Each flag is stored as the string "1" or "0", never as a boolean.
				if (isAdd == true)
				{
					dataHash.put("ADD", "1");
				}
				else
				{
					dataHash.put("ADD", "0");
				}
				if (isUpdate == true)
				{
					dataHash.put("UPDATE", "1");
				}
				else
				{
					dataHash.put("UPDATE", "0");
				}
				if (isDelete == true)
				{
					dataHash.put("DELETE", "1");
				}
				else
				{
					dataHash.put("DELETE", "0");
				}
				jobXmlObj.setDataHash(dataHash);
				job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));		
			}
			catch (Exception e)
			{
				job.setAdditionalXmlData(new String());
			}

			// JobHistory
			BjobHistory exportHistory = new BjobHistory();
			exportHistory.setJobDate(ts);
			exportHistory.setUserLogin(bsession.getBuser().getLogin());
			exportHistory.setUserId(bsession.getBuser().getUserId());
			exportHistory.setStatus(EPIMConstants.CODE_SET_IMPORT_JOB_QUEUE);
			exportHistory.setLogfile(" ");
			exportHistory.setProcessingCount(new Long(0));
			exportHistory.setTotalItems(new Long(0));
			exportHistory.setNumItemErrors(new Long(0));
			exportHistory.setJobTypeCode(Integer.toString(48));

			// store Job and JobHistory
			getInstance().storeJobAndExportHistory(job, exportHistory, bsession);
			jobId = job.getJobId();
		}
		catch (Exception e)
		{
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: error during create CodeSetImport job.  msg: ").append(e.getMessage()).toString());
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "catalog.error.Clone.setupJob", vargs, e, bsession);
		}

		getLogger().log(Level.INFO, "Exit");
		return jobId;
	}

	//---------------------------------------------------------------------
	/**
	 * do the clone.
	 * @param job
	 * @param historyVO
	 * @param bsession
	 * @return boolean, true if job is null, otherwise false
	 * @throws CatalogException
	 */
	public boolean doCloneJob(Bjob job, BjobHistory historyVO, Bsession bsession)
	throws CatalogException
	{
		getLogger().log(Level.INFO, "Enter");
		if (job == null)
		{
			getLogger().log(Level.FINE, "job is null");
			return true;
		}
		if (bsession == null)
		{
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
		}

		try
		{
			getLogger().log(Level.FINE, new StringBuilder("Enter - jobId: ").append(job.getJobId()).toString());
			String logPath = envMgr.getConfig("export.log.path");

			JobXmlObj jobXmlObj = null;
			BsavedSet savedSet = null;
			ArrayList<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
			BimportConfig ic = null;
			Long importConfigId = null;
			boolean allowTriggers = false;
			
			jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
			if (jobXmlObj != null)
			{
				importConfigId = jobXmlObj.getImportConfigId();
				
				if (jobXmlObj.getSavedSetId() != null)
					savedSet = SavedSetFacade.getNewInstance().getSavedSet(jobXmlObj.getSavedSetId(), bsession);

				HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
				if (dataHash != null)
				{
					// Triggers stay off unless the data hash says otherwise.
					allowTriggers = determineIfAllowExternalTriggers((String) dataHash.get("SYNC_ALLOW_CUSTOM_TRIGGERS"));
					int j = 0;
					while (true)
					{
						j++;
						// Text search configs are stored under keys numbered from 1 (_TSC_ID_1,
						// _AND_IND_1, _TSC_ATTR_VALUES_1, then _2, and so on). Reading stops at
						// the first missing id, so a gap in the numbering drops every later
						// config. A value of the wrong type fails the cast and surfaces as a
						// CatalogException.
						Long textSearchConfigId = (Long) dataHash.get(new StringBuilder("_TSC_ID_").append(j).toString());
						if (textSearchConfigId == null)
						{ // no more search configs remain to be processed
							break;
						}
						Long textSearchAndInd = (Long) dataHash.get(new StringBuilder("_AND_IND_").append(j).toString());
						String[] textSearchAttrValues = (String[]) dataHash.get(new StringBuilder("_TSC_ATTR_VALUES_").append(j).toString());

						tscList.addAll(EPIMUtility.convertEncodedTSCJobStrArrayToTextSearchConfigList(textSearchAttrValues, textSearchAndInd, bsession));
					}
				}
			}

			ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
			// importConfigId is null when the job has no XML, and it is passed on as is.
			ic = icFacade.getImportConfig(importConfigId, bsession);

			// generate log file for job history
			String logPrefix = "Clone";
			File logFile = FileUtility.generateUniqueFile(logPath, logPrefix, "log");
			// Same trimming as the deduplication log: the history keeps the name from the last
			// "Clone" onward, not the full path.
			int fileNameStartPos = logFile.getPath().lastIndexOf(logPrefix);
			String logFileName = logFile.getPath().substring(fileNameStartPos);
			historyVO.setLogfile(logFileName);
			// The history is saved with its log file name before the clone runs.
			HistoryFacade.getNewInstance().storeJobHistory(historyVO, bsession);

			// create the CatalogCloneEngine
			CatalogCloneEngine cloneEngine = new CatalogCloneEngine(bsession);

			// do the clone job
			cloneEngine.cloneJob(historyVO, tscList, savedSet, ic, allowTriggers);

			getLogger().fine(new StringBuilder("Done with clone job for job id = ").append(job.getJobId()).toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			getLogger().log(Level.SEVERE, new StringBuilder("EXCEPTION: ").append(e.getMessage()).toString(), e);
			Object[] vargs = new Object[0];
			throw new CatalogException("jobs.facade", "jobs.facade.error.validateMaster", vargs, e, bsession);
		}
		finally
		{
			getLogger().log(Level.INFO, "Exit");
		}
		return false;
	}

}
