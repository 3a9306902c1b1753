/*
 * Builds a flat, all-string snapshot of one job and one of its history rows for use as a
 * notification message. The two-argument constructor copies ids, dates, file names and counters
 * from Bjob and BjobHistory. It resolves localized type and status names through
 * EnvironmentManager message lookups, splits the application-server JNDI value into host and port,
 * and converts the job's additional XML to a JSON string. Fields keep their "" or "0" defaults
 * wherever a source value is null. If the constructor throws, the exception is printed and every
 * field not yet assigned keeps its default. getCurJobHistoryStatusCode is independent of the
 * stored fields and works only from its arguments.
 */
package com.mitevan.epim.shared.util;

import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;

import java.util.HashMap;

import org.json.XML;

public class JobNotificationMsgData
{
    /**
     * Text fields start as "" and counters as "0", so the getters return these values when the
     * history leaves a value null or construction stops early.
     */
    private String jobId = "";
	private String jobHistoryId = "";
	private String jobTypeCode = "";
	private String jobTypeName = "";
	private String jobStatusCode = "";
	private String jobStatusName = "";
	private String jobDate = "";
	private String logFile = "";
    private String fileName = "";
    
	private String totalItems = "0";
	private String processingCount = "0";
	private String numErrors = "0";
	private String numItemErrors = "0";
	private String numAttrErrors = "0";
	private String numInserts = "0";
	private String numUpdates = "0";
	private String numDeletes = "0";

    private String appserverHost = "";
    private String appserverPort = "";

	/**
	 * Stays null, not "", when the job has no additional XML or the XML cannot be converted.
	 */
	private String additionalXmlDataJson = null;

	/**
	 * Leaves every field at its default; values can then be filled through the setters.
	 */
	public JobNotificationMsgData()
	{
		super();
	}
	
	public JobNotificationMsgData(Bjob bjob, BjobHistory bjobHistory)
	{
		super();
		
		try
		{
			// A null job id or job status makes toString throw here, and the outer catch leaves
			// every later field at its default.
			this.jobId = bjob.getJobId().toString();
			this.jobTypeCode = bjob.getJobTypeCode();
			// Needs jobTypeCode assigned first, since the lookup and the type "50" special case
			// both read it.
			this.jobTypeName = getCurJobTypeName(this.jobTypeCode, bjob);
			this.jobStatusCode = bjob.getStatus().toString();
			// Uses the status code string just assigned, so the name and the code always describe
			// the same status.
			this.jobStatusName = this.getCurJobStatusName(this.jobStatusCode);
			
			if(bjobHistory.getJobDate() != null)
			{
				this.jobDate = bjobHistory.getJobDate().toString();
			}
			
			if(bjobHistory.getLogfile() != null)
			{
				this.logFile = bjobHistory.getLogfile();
			}
			if(bjobHistory.getFilename() != null) {
			    this.fileName = bjobHistory.getFilename();
			}
			
			if(bjobHistory.getTotalItems() != null)
			{
				this.totalItems = bjobHistory.getTotalItems().toString();
			}
			if(bjobHistory.getProcessingCount() != null)
			{
				this.processingCount = bjobHistory.getProcessingCount().toString();
			}
			if(bjobHistory.getNumErrors() != null)
			{
				this.numErrors = bjobHistory.getNumErrors().toString();
			}
			if(bjobHistory.getNumItemErrors() != null)
			{
				this.numItemErrors = bjobHistory.getNumItemErrors().toString();
			}
			if(bjobHistory.getNumAttrErrors() != null)
			{
				this.numAttrErrors = bjobHistory.getNumAttrErrors().toString();
			}
			if(bjobHistory.getNumInserts() != null)
			{
				this.numInserts = bjobHistory.getNumInserts().toString();
			}
			if(bjobHistory.getNumUpdates() != null)
			{
				this.numUpdates = bjobHistory.getNumUpdates().toString();
			}
			if(bjobHistory.getNumDeletes() != null)
			{
				this.numDeletes = bjobHistory.getNumDeletes().toString();
			}
			
			// Assigned after the counters, so a null history id throws only after they are filled,
			// and the appserver and XML steps are then skipped.
			this.jobHistoryId = bjobHistory.getJobHistoryId().toString();
			
			if(bjobHistory.getAppserverJndi() != null)
			{
				try
				{
					// For example, "host1:8080" gives host "host1" and port "8080". "host1" has a
					// single part, so the whole value becomes the host and the port stays "". For
					// "a:b:c" only the first two parts are used.
					String[] strs = bjobHistory.getAppserverJndi().split(":");
					if(strs != null && strs.length > 1)
					{
						this.appserverHost = strs[0];
						this.appserverPort = strs[1];
					}
					else
					{
						this.appserverHost = bjobHistory.getAppserverJndi();
					}
				}
				catch(Exception ex)
				{
					//ignore
				}
			}
			
			// Uses org.json XML.toJSONObject; a conversion failure is swallowed and
			// additionalXmlDataJson stays null.
			if(bjob.getAdditionalXmlData() != null && !bjob.getAdditionalXmlData().equals(""))
			{
				try
				{
					this.additionalXmlDataJson = XML.toJSONObject(bjob.getAdditionalXmlData()).toString();			
				}
				catch(Exception ex)
				{
					//ignore
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the history status as a string, or "" when it is null. A history status of "2" is
	 * mapped from the job's own status to one of the codes "0" to "4". An exception such as a null
	 * job is printed, and the status reached so far is returned.
	 */
	public String getCurJobHistoryStatusCode(Bjob job, BjobHistory jobHistory)
	{
		String jobStatus = "";
		try
		{
			if(jobHistory.getStatus() != null)
			{
				jobStatus = jobHistory.getStatus().toString();
			}
			else
			{
				return jobStatus;
			}
			
			if(!jobStatus.equals("2"))
			{
				//only a history status of "2" is refined using the job's own status
				return jobStatus;
			}
			
			if(job.getStatus() == null)
			{
				return jobStatus;
			}
			
			// For example, history "2" with job status CANCEL returns "4", and with ERROR_OUT
			// returns "3". A job status matching none of the branches falls through to the final
			// return and yields "2".
			if(job.getStatus().longValue() == EPIMConstants.JOB_STATUS_DONE)
			{
				return jobStatus;
			}
			else if(job.getStatus().longValue() == EPIMConstants.JOB_STATUS_CANCEL)
			{
				jobStatus = "4";
				return jobStatus;
			}
			else if(job.getStatus().longValue() == EPIMConstants.JOB_STATUS_PROCESSING || job.getStatus().longValue() == EPIMConstants.JOB_STATUS_BATCH_INIT || job.getStatus().longValue() == EPIMConstants.JOB_STATUS_BATCH_FINALIZE)
			{
				jobStatus = "1";
				return jobStatus;
			}
			else if(job.getStatus().longValue() == EPIMConstants.JOB_STATUS_NEW)
			{
				jobStatus = "0";
				return jobStatus;
			}
			else if(job.getStatus().longValue() == EPIMConstants.JOB_STATUS_ERROR || job.getStatus().longValue() == EPIMConstants.JOB_STATUS_ERROR_OUT)
			{
				jobStatus = "3";
				return jobStatus;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	
		return jobStatus;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobTypeCode() {
		return jobTypeCode;
	}

	public void setJobTypeCode(String jobTypeCode) {
		this.jobTypeCode = jobTypeCode;
	}

	public String getJobTypeName() {
		return jobTypeName;
	}

	public void setJobTypeName(String jobTypeName) {
		this.jobTypeName = jobTypeName;
	}

	public String getJobStatusCode() {
		return jobStatusCode;
	}

	public void setJobStatusCode(String jobStatusCode) {
		this.jobStatusCode = jobStatusCode;
	}

	public String getJobStatusName() {
		return jobStatusName;
	}

	public void setJobStatusName(String jobStatusName) {
		this.jobStatusName = jobStatusName;
	}

	public String getJobDate() {
		return jobDate;
	}

	public void setJobDate(String jobDate) {
		this.jobDate = jobDate;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public String getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(String totalItems) {
		this.totalItems = totalItems;
	}

	public String getProcessingCount() {
		return processingCount;
	}

	public void setProcessingCount(String processingCount) {
		this.processingCount = processingCount;
	}

	public String getNumErrors() {
		return numErrors;
	}

	public void setNumErrors(String numErrors) {
		this.numErrors = numErrors;
	}

	public String getNumItemErrors() {
		return numItemErrors;
	}

	public void setNumItemErrors(String numItemErrors) {
		this.numItemErrors = numItemErrors;
	}

	public String getNumAttrErrors() {
		return numAttrErrors;
	}

	public void setNumAttrErrors(String numAttrErrors) {
		this.numAttrErrors = numAttrErrors;
	}

	public String getNumInserts() {
		return numInserts;
	}

	public void setNumInserts(String numInserts) {
		this.numInserts = numInserts;
	}

	public String getNumUpdates() {
		return numUpdates;
	}

	public void setNumUpdates(String numUpdates) {
		this.numUpdates = numUpdates;
	}

	public String getNumDeletes() {
		return numDeletes;
	}

	public void setNumDeletes(String numDeletes) {
		this.numDeletes = numDeletes;
	}

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Rebuilds the code-to-name map on every call from the constants table, looking up each name
     * by its message key with null arguments. A null jobType passes the map lookup but throws at
     * the "50" check below, and the constructor's outer catch handles it.
     */
    private String getCurJobTypeName(String jobType, Bjob bjob)
	{
		HashMap<String, String> jobTypeCodeToNameMap = new HashMap<String, String>();
		
		String typeCode = "";
		String typeName = "";
		for(int i=0; i < EPIMConstants.JOB_TYPE_CODE_NAME_MESSAGES_KEY.length; i++)
		{
			typeCode = EPIMConstants.JOB_TYPE_CODE_NAME_MESSAGES_KEY[i][0];
			typeName = EnvironmentManager.getInstance().getMessageByLocale(EPIMConstants.JOB_TYPE_CODE_NAME_MESSAGES_KEY[i][1], null);
			jobTypeCodeToNameMap.put(typeCode, typeName);
		}
	
		String typeString = jobTypeCodeToNameMap.get(jobType);
		
		// An unknown code, or a message that resolves to empty, falls back to the raw code. For
		// example, "99" with no entry returns "99".
		if(typeString == null || typeString.equals(""))
		{
			typeString = jobType;
		}
		
		// Type "50" can be renamed by the CUSTOM_JOB_SUBTYPE value stored in the job's additional
		// XML, deserialized as a JobXmlObj.
		if(jobType.equalsIgnoreCase("50"))
		{
			String customJobSubType = null;
			
			try
			{
				JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(bjob.getAdditionalXmlData());
				
				HashMap<String, ?> dataHash = null;
				if(jobXmlObj != null)
				{
					dataHash = jobXmlObj.getDataHash();
					if(dataHash != null)
					{
						// A value that is not a String throws ClassCastException here. The local
						// catch swallows it, so the name found above is kept.
						customJobSubType = (String)dataHash.get("CUSTOM_JOB_SUBTYPE");
					}
				}
			}
			catch(Exception ex)
			{
				// may fail to load additionalXmlData so ignore
			}
			
			if(customJobSubType != null && customJobSubType.length() > 0)
			{
				typeString = customJobSubType;
			}
		}
		
		return typeString;
	}
	
	/**
	 * Parses the code and maps it to a localized message key. A code that cannot be parsed prints
	 * its trace and gives the "job.status.error" message. A parsed code outside the cases below
	 * gives "".
	 */
	private String getCurJobStatusName(String jobStatusCode)
	{
		EnvironmentManager envMgr = EnvironmentManager.getInstance();
		String statusName = "";

		Integer jobStatusInteger = null;
		try
		{
			jobStatusInteger = new Integer(jobStatusCode);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		if(jobStatusInteger != null)
		{
			switch(jobStatusInteger)
			{
				case EPIMConstants.JOB_STATUS_PROCESSING:
				case EPIMConstants.JOB_STATUS_BATCH_INIT:
					statusName = envMgr.getMessageByLocale("job.status.running", null);
					break;

				case EPIMConstants.JOB_STATUS_BATCH_FINALIZE:
					statusName = envMgr.getMessageByLocale("job.status.finalize", null);
					break;

				case EPIMConstants.JOB_STATUS_DONE:
					statusName = envMgr.getMessageByLocale("job.status.complete", null);
					break;

				case EPIMConstants.JOB_STATUS_NEW:
					statusName = envMgr.getMessageByLocale("job.status.queued", null);
					break;

				case EPIMConstants.JOB_STATUS_CANCEL:
					statusName = envMgr.getMessageByLocale("job.status.aborted", null);
					break;

				case EPIMConstants.JOB_STATUS_ERROR:
				case EPIMConstants.JOB_STATUS_ERROR_OUT:
					statusName = envMgr.getMessageByLocale("job.status.error", null);
					break;

				// Any other status value leaves statusName as "".
				default:
			}
		}
		else
		{
			statusName = envMgr.getMessageByLocale("job.status.error", null);
		}
		
		return statusName;
	}

	public String getJobHistoryId() {
		return jobHistoryId;
	}

	public void setJobHistoryId(String jobHistoryId) {
		this.jobHistoryId = jobHistoryId;
	}

	public String getAdditionalXmlDataJson() {
		return additionalXmlDataJson;
	}

	public void setAdditionalXmlDataJson(String additionalXmlDataJson) {
		this.additionalXmlDataJson = additionalXmlDataJson;
	}

	public String getAppserverHost() {
		return appserverHost;
	}

	public void setAppserverHost(String appserverHost) {
		this.appserverHost = appserverHost;
	}

	public String getAppserverPort() {
		return appserverPort;
	}

	public void setAppserverPort(String appserverPort) {
		this.appserverPort = appserverPort;
	}
}
