package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCustomJobEngine;
import com.mitevan.epim.shared.catalog.MultiLangImportEngine;
import com.mitevan.epim.shared.catalog.util.CustomJobSetting;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.logging.Level;
import org.json.JSONObject;

public class JobsFacade extends BaseFacade
{
    private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
    
    /**
     * Runs a multi-language import for the job. It returns true whenever it returns normally,
     * including for a null job or an aborted run, and signals every failure by throwing
     * CatalogException.
     */
    public boolean multiLangImport(Bjob job, BjobHistory historyVO, Bsession bsession) throws CatalogException
    {
        boolean noError = true;
        PrintWriter logFileWriter = null;
        if(job == null)
        {
            getLogger().log(Level.FINE, "job is null");
            return noError;
        }
        getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

        if(bsession == null)
        {
            Object[] vargs = {};
            throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
        }
        try
        {
            // The abort flag is read before any history is written, so an aborted job leaves no
            // new history row and never starts the engine.
            boolean abortFlag = checkAbortStatus(job.getJobId());

            // The engine runs under a session logged in as the job's owner, using the stored
            // password decoded with the secret key. History is still stored with the caller's
            // session.
            Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
    		String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
    		Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
    		
            JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
            
            HistoryFacade historyFacade = HistoryFacade.getNewInstance();

            BjobHistory jobHistoryVO = null;
            // Existing history is reused only for jobs that are not auto-executed (indicator 0).
            // For other jobs, or when no history exists yet, a fresh record is built below.
            if(job.getAutoExecuteInd().longValue() == 0L)
            {
                jobHistoryVO = historyFacade.getJobHistory(job.getJobId(), bsession);
            }
            Timestamp ts = new Timestamp(System.currentTimeMillis());
            if(jobHistoryVO == null)
            {
                jobHistoryVO = new BjobHistory();
                jobHistoryVO.setUserLogin(bsession.getBuser().getLogin());
                jobHistoryVO.setUserId(bsession.getBuser().getUserId());
                jobHistoryVO.setAppserverJndi(EnvironmentManager.getInstance().getConfig("jboss.context.url"));
                jobHistoryVO.setLogfile(" ");
                jobHistoryVO.setJobTypeCode(Integer.toString(4));
            }
            jobHistoryVO.setJobDate(ts);
            jobHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_RUNNING);
            // For example, job 42 gives "multiLangImport_42" followed by the date extension. This
            // replaces the blank placeholder logfile set above.
            String logfileName = "multiLangImport_"+job.getJobId() + composeFileDateExtension();
            jobHistoryVO.setLogfile(logfileName);                            

            if (!abortFlag) 
            {
                try 
                {
                    jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
                } 
                catch (CatalogException e) 
                {
                    writeLog(logFileWriter, "Error storing textIndexHistory: " + e.getMessage());
                    Object[] vargs = {};
                    throw new CatalogException("jobs.facade", "jobs.facade.error.dropIndex", vargs, e, bsession);
                }
                
                MultiLangImportEngine multiLangImportEngine = new MultiLangImportEngine(sessionToUse);
                multiLangImportEngine.multiLangImportJob(jobHistoryVO, jobXmlObj.getFileName());
            } 
            else 
            {
                writeLog(logFileWriter, "ABORT copy hierarchy job!!");
            }
            
            getLogger().fine("Done copy hierarchy job id = " + job.getJobId());
        } 
        catch(Exception e)
        {
            // A CatalogException is rethrown unchanged so its own message key survives. Any other
            // exception is logged and wrapped.
            if(e instanceof CatalogException)
                throw (CatalogException)e;
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
            Object[] vargs = {};
            throw new CatalogException("jobs.facade", "jobs.facade.error.batchPublishOutput", vargs, e, bsession);
        } 
        finally
        {
            getLogger().log(Level.INFO, "Exit");
        }
        return noError;
    }
    
    /**
     * Runs the start phase of a custom job. The default result 2 is returned when the job is null,
     * when no engine class is configured, or when the engine cannot be loaded or initialised.
     */
    public int customJob(Bjob job, BjobHistory historyVO,  Bsession bsession) throws CatalogException
    {
    	int jobResult = 2;
    	getLogger().log(Level.INFO, "Enter");
    	
    	if(job == null)
    	{
			getLogger().log(Level.FINE, "job is null");
			return jobResult;
		}
        
        if(bsession == null)
        {
            Object[] vargs = {};
            throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
        }
        
        try
        {
        	getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());
	        
	        Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			// The engine gets both sessions: the caller's session and one logged in as the job's
			// owner.
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
        
			String customJobParametersJSON = null;
			String customjobClasspath = null;
			
			JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
        
			HashMap<String, ?> dataHash = null;
			// The class name and parameters come from the data hash written by makeCustomJob. A
			// missing XML object or hash leaves both null.
			if(jobXmlObj != null)
			{
				dataHash = jobXmlObj.getDataHash();           
				if(dataHash != null)
            	{
					customjobClasspath = (String) dataHash.get("CUSTOM_JOB_CLASSPATH");
					customJobParametersJSON = (String) dataHash.get("CUSTOM_JOB_PARAMETERS_JSON");
            	}            	
			}   
            if(customjobClasspath == null || customjobClasspath.length() == 0)
            {
            	getLogger().log(Level.FINE, "job is null");
            	return jobResult;
            }
            // Settings left from an earlier run of the same job id are cleared before the engine
            // starts, so abort state does not carry over.
            CustomJobSetting.getInstance().removeCustomJobSetting(job.getJobId());

    		BaseCustomJobEngine  baseCustomJobEngine = null;
            try
            {
	        	// The engine is created by reflection from the stored class name and must extend
	        	// BaseCustomJobEngine. Any failure here only logs and returns 2; nothing is
	        	// thrown.
	        	Class<?> customJobEngineClass = Class.forName(customjobClasspath);
	        	Object customJobEngineClassObj = customJobEngineClass.newInstance();
	        	baseCustomJobEngine = (BaseCustomJobEngine)customJobEngineClassObj;
	        	baseCustomJobEngine.initializeJobStart(job.getJobId(), historyVO,  bsession, sessionToUse);
            }
            catch(Exception e)
            {
            	getLogger().log(Level.SEVERE, "classpath for custom job not loaded  =" + customjobClasspath);  
            	return jobResult;
            }
            jobResult = baseCustomJobEngine.doJob(customJobParametersJSON, job, historyVO);
            
            boolean jobAborted = checkAbortStatus(job.getJobId());
            // finalizeEnd is called here only when the job was aborted or the result is 1 or 2.
            // For any other result the engine is left for the later finalize step.
            if(jobAborted || jobResult == 1 || jobResult == 2)
            {
            	baseCustomJobEngine.finalizeEnd();
            }
            getLogger().fine("Done custom job id = " + job.getJobId());
        }
        catch(Exception e)
        {
            if(e instanceof CatalogException)
                throw (CatalogException)e;
            getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
            Object[] vargs = {};
            throw new CatalogException("jobs.facade", "jobs.facade.error.batchPublishOutput", vargs, e, bsession);
        }
        finally
        {
            getLogger().log(Level.INFO, "Exit");
        }
        return jobResult;
    }
    
    /**
     * Processes one batch of a custom job. The batch state goes to 99 while running, then to 1
     * (done) or -1 (failed). Exceptions inside the try are caught and turned into -1 rather than
     * propagated.
     */
    public void customJobBatch(Long jobId, Long batchId,String batchParametersJSON, Bsession bsession) throws Exception
    {
    	getLogger().info("customJobBatch job id = " + jobId + " batch id = " + batchId );
    	
        if(jobId == null || batchId == null)
        {
        	getLogger().fine("jobId or itemIdlist is null");
        	return;
        }
        if(bsession == null)
        {
            Object[] vargs = {};
            throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
        }
        
        try
        {
        	getLogger().fine("call update batch state status with processing");
        	updateBatchStateStatus(jobId, batchId, new Long(99L), bsession);
        	Bjob job = getJob(jobId, bsession);
        	String customJobParametersJSON = null;
			String customjobClasspath = null;
			
			Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
			String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
			Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
			
			JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
        
			HashMap<String, ?> dataHash = null;
			if(jobXmlObj != null)
			{
				dataHash = jobXmlObj.getDataHash();           
				if(dataHash != null)
            	{
					customjobClasspath = (String) dataHash.get("CUSTOM_JOB_CLASSPATH");
					customJobParametersJSON = (String) dataHash.get("CUSTOM_JOB_PARAMETERS_JSON");
            	}            	
			}
			// Work runs only when the settings report false. A null result (no settings for this
			// job) is treated like an abort, and the batch is marked done without running.
			Boolean hasAborted = CustomJobSetting.getInstance().isAborted(jobId);
			if(hasAborted != null && !hasAborted)
            {
            	BaseCustomJobEngine baseCustomJobEngine = null; 
            
	            try
	            {
		        	// Each batch builds a new engine instance, so engine state is not shared
		        	// between batches or with the start phase.
		        	Class<?> customJobEngineClass = Class.forName(customjobClasspath);
		        	Object customJobEngineClassObj = customJobEngineClass.newInstance();
		        	baseCustomJobEngine = (BaseCustomJobEngine)customJobEngineClassObj;
		        	baseCustomJobEngine.initializeBatchStart(job.getJobId(), batchId, bsession, sessionToUse);
		        }
	            catch(Exception e)
	            {
	            	getLogger().log(Level.SEVERE, "classpath for custom job not loaded  =" + customjobClasspath);
	            	updateBatchStateStatus(jobId, batchId, new Long(-1L), bsession);
	            	return;
	            }
	            boolean jobBatchResult = baseCustomJobEngine.doJobBatch(batchParametersJSON, customJobParametersJSON);
	            getLogger().info("customJobBatch job id = " + jobId + " batch id = " + batchId + " jobBatchResult="+jobBatchResult);
	            if(jobBatchResult)	
	            {
	            	getLogger().fine("call update batch state status with done");
	            	updateBatchStateStatus(jobId, batchId, new Long(1L), bsession);
	            }
	            else
	            {
	            	updateBatchStateStatus(jobId, batchId, new Long(-1L), bsession);
	            }
	            // batchEnd is called after both a true and a false result. It is skipped when
	            // doJobBatch throws.
	            baseCustomJobEngine.batchEnd();
            }
            else
			{
				updateBatchStateStatus(jobId, batchId, new Long(1L), bsession);
			}
        }
        catch(Exception ex)
        {
        	getLogger().severe("batch custom job exception:");
        	getLogger().severe(ex);
        	updateBatchStateStatus(jobId, batchId, new Long(-1L), bsession);
        }
    }
    
    /**
     * Finalises a custom job and returns the same Bjob with its status set: 1 when doJobFinalize
     * reports success, -1 otherwise.
     */
    public Bjob customJobFinalize(Bjob job, int jobStatus,  BjobHistory aHistoryVO, Bsession bsession) throws Exception
    {
        // The elapsed time is measured from the history's job date, so aHistoryVO and its job date
        // must not be null.
        long endTime = Calendar.getInstance().getTimeInMillis();
        long startTime = aHistoryVO.getJobDate().getTime();
        getLogger().log(Level.INFO, "Custom Job completed processing " + aHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime) + " ms.");
        // Maps the engine result to a history status: 1 is completed, 2 aborted, -1 or -2 error,
        // and any other value completed. The finalize result below overwrites this mapping.
        if(jobStatus == 1)
        	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_COMPLETED);  
        else if(jobStatus == 2)
        	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_ABORTED); 
        else if(jobStatus == -1 || jobStatus == -2)
        	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_ERROR); 
        else
        	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_COMPLETED);  
        
        String customJobParametersJSON = null;
		String customjobClasspath = null;
		
		JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
    
		HashMap<String, ?> dataHash = null;
		if(jobXmlObj != null)
		{
			dataHash = jobXmlObj.getDataHash();           
			if(dataHash != null)
        	{
				customjobClasspath = (String) dataHash.get("CUSTOM_JOB_CLASSPATH");
				customJobParametersJSON = (String) dataHash.get("CUSTOM_JOB_PARAMETERS_JSON");
        	}            	
		}   
		
		
		Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
		String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());
		Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
		
		// Unlike customJob, there is no check for a missing class name here. A null or empty value
		// fails inside the try and marks the job -1.
		BaseCustomJobEngine baseCustomJobEngine = null; 
		 
        try
        {
        	Class<?> customJobEngineClass = Class.forName(customjobClasspath);
        	Object customJobEngineClassObj = customJobEngineClass.newInstance();
        	baseCustomJobEngine = (BaseCustomJobEngine)customJobEngineClassObj;
        	baseCustomJobEngine.initializeFinalizeStart(job.getJobId(), bsession, sessionToUse);
        }
        catch(Exception e)
        {
        	getLogger().log(Level.SEVERE, "classpath for custom job not loaded  =" + customjobClasspath);
        	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_ERROR);
        	job.setStatus(-1L);
        	return job;
        }
        
        try
        {
            boolean jobFinalizeResult = baseCustomJobEngine.doJobFinalize(customJobParametersJSON, job, aHistoryVO);
            baseCustomJobEngine.finalizeEnd();
            getLogger().info("customJobBatch job id = " + job.getJobId() + " jobFinalizeResult="+jobFinalizeResult);
            if(jobFinalizeResult)
            {
            	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_COMPLETED);
            	job.setStatus(1L);
            }
            else
			{
            	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_ERROR);
            	job.setStatus(-1L);
			}
        }
        catch(Exception e)
        {
        	getLogger().log(Level.SEVERE, "finalize for custom job error", e);
        	aHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_ERROR);
        	job.setStatus(-1L);
        	return job;
        }
        // Settings and the batch job are removed only after doJobFinalize returns. Both early
        // returns above leave them in place.
        getLogger().info("remove custom job settingings");
        CustomJobSetting.getInstance().removeCustomJobSetting(job.getJobId());
        deleteBatchJob(job.getJobId(), bsession);
        return job;
    }

    
    
    /**
     * Queues a new custom job (type code 50) with a matching history record in queued status, and
     * returns the stored job id. The blocking level is stored as its decimal string, for example 3
     * becomes "3".
     */
    public Long makeCustomJob(String customJobSubType, String customjobClasspath, int blockingLevel, String customJobParametersJSON, BmasterRepository bmasterRepository, String userNameOfSubmitter, Bsession bsession) throws Exception
    {
    	Buser buserOfSubmitter = AdminFacade.getNewInstance().getUser(userNameOfSubmitter, bsession);
        Bjob job = new Bjob();
        // The type code 50 must match the code set on the history below.
        job.setJobTypeCode(String.valueOf(50));
        Timestamp ts = new Timestamp(System.currentTimeMillis());
        job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
        job.setStatus(new Long(0L));
        job.setAutoExecuteInd(new Long(0L));
        job.setUserId(buserOfSubmitter.getUserId());
        job.setStartTime(ts);
        
        HashMap<String, Object> dataHash = new HashMap<String, Object>();
        dataHash.put("CUSTOM_JOB_SUBTYPE", customJobSubType);
        dataHash.put("CUSTOM_JOB_CLASSPATH", customjobClasspath);
        dataHash.put("CUSTOM_JOB_BLOCKING_LEVEL", ""+blockingLevel);
        dataHash.put("CUSTOM_JOB_PARAMETERS_JSON", customJobParametersJSON);
        JobXmlObj jobXmlObj = new JobXmlObj();
        if(dataHash != null && dataHash.size() > 0)
        {
            jobXmlObj.setDataHash(dataHash);
        }
        job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
        
        BjobHistory syncInHistoryVO = new BjobHistory();
        String logpath = envMgr.getConfig("custom.log.path");
        // With no custom log path configured, logs go to a "custom/" subfolder of the debug
        // directory.
        if(logpath == null || logpath.length() == 0)
        {
        	logpath = envMgr.getConfig("debug.directory");
        	logpath = FileUtility.getValidPathString(logpath);
        	logpath = logpath + "custom/";
        }
        else
        {
        	logpath = FileUtility.getValidPathString(logpath);
        }
        File logpathFile = new File(logpath);
        // mkdirs returns false if the directory already exists; the result is not checked, and a
        // failure only shows up when the unique file is generated.
        logpathFile.mkdirs();
        
        File logFile = FileUtility.generateUniqueFile(logpath, "customjob", "log");
        syncInHistoryVO.setLogfile(logFile.getName());

        syncInHistoryVO.setJobDate(ts);
        syncInHistoryVO.setUserLogin(userNameOfSubmitter);
        syncInHistoryVO.setUserId(buserOfSubmitter.getUserId());
        syncInHistoryVO.setStatus(EPIMConstants.CUSTOM_JOB_QUEUE);
        syncInHistoryVO.setJobTypeCode(String.valueOf(50));
        syncInHistoryVO.setNumInserts(new Long(0L));
        syncInHistoryVO.setNumUpdates(new Long(0L));
        syncInHistoryVO.setNumDeletes(new Long(0L));
        syncInHistoryVO.setNumErrors(new Long(0L));
        syncInHistoryVO.setProcessingCount(new Long(0L));
        syncInHistoryVO.setTotalItems(new Long(0L));

        job.setBmasterRepository(bmasterRepository);
        syncInHistoryVO.setBmasterRepository(bmasterRepository);
                
        // The job and its history are stored together so the history row references the new job.
        Bjob newJob = storeJobAndSyncInHistory(job, syncInHistoryVO, bsession);
        
        return newJob.getJobId();
    }
    
    /**
     * Asks the web service whether the slave at the given context URL is active. The answer is
     * true only when the JSON reply has "status" equal to "OK", ignoring case. Empty replies,
     * "{}", failed calls and any exception give false.
     */
    private boolean checkActiveSlaveViaHttp(String slaveAppContextUrl, Bsession bsession)
	{
    	try 
    	{
			String baseUrl = envMgr.getConfig("webservices.baseUrl");
	    	String epimCustomUrl = baseUrl + "custom/ProcessCustReqs.jsp";
	    	String epimSessionId = String.valueOf(bsession.getSessionId());
	    	String userId = String.valueOf(bsession.getBuser().getUserId());
	    	
	    	long startTime=System.currentTimeMillis();

	    	String custAction = "checkActiveSlave";
	    	
	    	HashMap<String, String> postParamMap = new HashMap<String, String>();
	    	postParamMap.put("custAction", custAction);
	    	postParamMap.put("slaveAppContextUrl", slaveAppContextUrl);
	    	// The request start time is sent as tStamp and also used to log the round-trip time.
	    	postParamMap.put("tStamp", ""+startTime);
	    	
	    	StringBuffer retStringBuf = new StringBuffer();
	    	boolean retFlag = doPostCustomHttpCall(epimCustomUrl, epimSessionId, userId, postParamMap, retStringBuf);
	    	String retString = retStringBuf.toString();
	    	getLogger().fine("slaveAppContextUrl = " + slaveAppContextUrl + " Ptime = " + (System.currentTimeMillis() - startTime) + " retString = "+  retString);  	
	    	
	    	if(retFlag == false)
	    	{
	    		// A socket timeout in the reply text is logged as the slave being down. Every
	    		// failed call still returns false.
	    		if(retString.indexOf("SocketTimeoutException") != -1)
		    	{
		    		getLogger().severe("slaveAppContextUrl = " + slaveAppContextUrl + " is down!!!");
		    	}
	    		return false;
	    	}
	    	else if(retString == null || retString.equals("") || retString.equals("{}"))
	    	{
	    		return false;
	    	}
	    	JSONObject retJsonObj = new JSONObject(retString);
	    	String status = "";
	    	if(retJsonObj.has("status"))
	    	{
	    		status = retJsonObj.getString("status");
	    	}
	    	if(status.equalsIgnoreCase("OK"))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		String msg = "";
	    		if(retJsonObj.has("msg"))
		    	{
	    			msg  = retJsonObj.getString("msg");
		    	}
	    		getLogger().severe(" getActiveSlavesViaHttp is failed. slaveAppContextUrl: " + slaveAppContextUrl + " msg is " + msg);
	    		return false;
	    	}
    	}
    	catch(Exception ex)
    	{
    		getLogger().severe(ex);
    	}
    	return false;
	}
   
        
}
