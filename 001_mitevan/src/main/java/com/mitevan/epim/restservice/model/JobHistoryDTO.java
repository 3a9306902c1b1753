package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Date;

/**
 * store individual processed history of a Job
 */
public class JobHistoryDTO {

	/**
	 * Every field is a boxed type or a reference, so a value the job never reported stays null
	 * rather than 0. Callers that unbox the counts or status codes must check for null first.
	 */
	private Long jobId;
	private Long jobTypeCode;
	private String jobTypeLabel;
	private Long jobStatus;
	private Long historyStatus;
	private Long abortInd;
	private String appserverJndi;
	
	/**
	 * Unlike the LocalDateTime fields below, jobdate has no serializer annotation. Its JSON form
	 * follows whatever Date handling the ObjectMapper is configured with, so it can differ from
	 * jobTime and the others.
	 */
	private Date jobdate;
	
	/**
	 * These annotations apply to this one field only. A new LocalDateTime field must repeat both
	 * the serializer and the deserializer annotation, or it falls back to the mapper's default
	 * form and no longer matches these.
	 */
	@JsonSerialize(using = JsonDateSerializer.class)
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime jobTime;
	@JsonSerialize(using = JsonDateSerializer.class)
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime nextExecutionTime;
	@JsonSerialize(using = JsonDateSerializer.class)
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime startTime;
	@JsonSerialize(using = JsonDateSerializer.class)
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private LocalDateTime jobHistoryDate;
	private Long userId;
	private String userLogin;
	private Long masterRepositoryId;
	
	private Long repositoryId;
	
	/**
	 * additionalXmlData is kept as a raw string; nothing here parses or checks it.
	 */
	private String additionalXmlData;
	
	private String logfile;
	private String filename;
		
	/**
	 * The counts are plain holders and nothing here keeps them consistent. numErrors is not
	 * computed from numItemErrors and numAttrErrors, and numUpdates is not computed from the item
	 * and attribute updates.
	 */
	private Long processingCount;
	private Long totalItems;
	
	private Long totalTransactionsRequired; // to completely process the job
	private Long totalTransactionsGenerated; // actually generated
	
	private Long numErrors; 
	private Long numItemErrors;
	private Long numAttrErrors;

	private Long numInserts;
	private Long numItemUpdates;
	private Long numAttrUpdates;
	private Long numUpdates;
	private Long numDeletes;
	
	private String messageId;
	private String errorFileName; // external error file
	
	/**
	 * The three file-type fields are free strings with no check against logfile, filename or
	 * errorFileName.
	 */
	private String outputFileType;
	private String logFileType;
	private String errFileType;
	
	/**
	 * @return the jobId
	 */
	public Long getJobId() {
		return jobId;
	}
	/**
	 * @param jobId the jobId to set
	 */
	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}
	/**
	 * @return the repositoryId
	 */
	public Long getRepositoryId() {
		return repositoryId;
	}
	/**
	 * @param repositoryId the repositoryId to set
	 */
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	/**
	 * @return the jobTypeCode
	 */
	public Long getJobTypeCode() {
		return jobTypeCode;
	}
	/**
	 * @param jobTypeCode the jobTypeCode to set
	 */
	public void setJobTypeCode(Long jobTypeCode) {
		this.jobTypeCode = jobTypeCode;
	}
	/**
	 * @return the jobTypeLabel
	 */
	public String getJobTypeLabel() {
		return jobTypeLabel;
	}
	/**
	 * @param jobTypeLabel the jobTypeLabel to set
	 */
	public void setJobTypeLabel(String jobTypeLabel) {
		this.jobTypeLabel = jobTypeLabel;
	}
	/**
	 * @return the jobStatus
	 */
	public Long getJobStatus() {
		return jobStatus;
	}
	/**
	 * @param jobStatus the jobStatus to set
	 */
	public void setJobStatus(Long jobStatus) {
		this.jobStatus = jobStatus;
	}
	/**
	 * @return the historyStatus
	 */
	public Long getHistoryStatus() {
		return historyStatus;
	}
	/**
	 * @param historyStatus the historyStatus to set
	 */
	public void setHistoryStatus(Long historyStatus) {
		this.historyStatus = historyStatus;
	}
	/**
	 * @return the abortInd
	 */
	public Long getAbortInd() {
		return abortInd;
	}
	/**
	 * @param abortInd the abortInd to set
	 */
	public void setAbortInd(Long abortInd) {
		this.abortInd = abortInd;
	}
	/**
	 * @return the appserverJndi
	 */
	public String getAppserverJndi() {
		return appserverJndi;
	}
	/**
	 * @param appserverJndi the appserverJndi to set
	 */
	public void setAppserverJndi(String appserverJndi) {
		this.appserverJndi = appserverJndi;
	}
	/**
	 * @return the jobdate
	 */
	public Date getJobdate() {
		// Returns the stored Date itself. Date is mutable, so a caller that changes it also
		// changes this DTO.
		return jobdate;
	}
	/**
	 * @param jobdate the jobdate to set
	 */
	public void setJobdate(Date jobdate) {
		// Keeps the caller's Date instance, not a copy, so later changes to that instance show up
		// here. The LocalDateTime fields are immutable and have no such effect.
		this.jobdate = jobdate;
	}
	/**
	 * @return the jobTime
	 */
	public LocalDateTime getJobTime() {
		return jobTime;
	}
	/**
	 * @param jobTime the jobTime to set
	 */
	public void setJobTime(LocalDateTime jobTime) {
		this.jobTime = jobTime;
	}
	/**
	 * @return the nextExecutionTime
	 */
	public LocalDateTime getNextExecutionTime() {
		return nextExecutionTime;
	}
	/**
	 * @param nextExecutionTime the nextExecutionTime to set
	 */
	public void setNextExecutionTime(LocalDateTime nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}
	/**
	 * @return the startTime
	 */
	public LocalDateTime getStartTime() {
		return startTime;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}
	/**
	 * @return the jobHistoryDate
	 */
	public LocalDateTime getJobHistoryDate() {
		return jobHistoryDate;
	}
	/**
	 * @param jobHistoryDate the jobHistoryDate to set
	 */
	public void setJobHistoryDate(LocalDateTime jobHistoryDate) {
		this.jobHistoryDate = jobHistoryDate;
	}
	/**
	 * @return the userId
	 */
	public Long getUserId() {
		return userId;
	}
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	/**
	 * @return the userLogin
	 */
	public String getUserLogin() {
		return userLogin;
	}
	/**
	 * @param userLogin the userLogin to set
	 */
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	/**
	 * @return the masterRepositoryId
	 */
	public Long getMasterRepositoryId() {
		return masterRepositoryId;
	}
	/**
	 * @param masterRepositoryId the masterRepositoryId to set
	 */
	public void setMasterRepositoryId(Long masterRepositoryId) {
		this.masterRepositoryId = masterRepositoryId;
	}
	/**
	 * @return the additionalXmlData
	 */
	public String getAdditionalXmlData() {
		return additionalXmlData;
	}
	/**
	 * @param additionalXmlData the additionalXmlData to set
	 */
	public void setAdditionalXmlData(String additionalXmlData) {
		this.additionalXmlData = additionalXmlData;
	}
	/**
	 * @return the logfile
	 */
	public String getLogfile() {
		return logfile;
	}
	/**
	 * @param logfile the logfile to set
	 */
	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}
	/**
	 * @return the filename
	 */
	public String getFilename() {
		return filename;
	}
	/**
	 * @param filename the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	/**
	 * @return the processingCount
	 */
	public Long getProcessingCount() {
		return processingCount;
	}
	/**
	 * @param processingCount the processingCount to set
	 */
	public void setProcessingCount(Long processingCount) {
		this.processingCount = processingCount;
	}
	/**
	 * @return the totalItems
	 */
	public Long getTotalItems() {
		return totalItems;
	}
	/**
	 * @param totalItems the totalItems to set
	 */
	public void setTotalItems(Long totalItems) {
		this.totalItems = totalItems;
	}
	/**
	 * @return the totalTransactionsRequired
	 */
	public Long getTotalTransactionsRequired() {
		return totalTransactionsRequired;
	}
	/**
	 * @param totalTransactionsRequired the totalTransactionsRequired to set
	 */
	public void setTotalTransactionsRequired(Long totalTransactionsRequired) {
		this.totalTransactionsRequired = totalTransactionsRequired;
	}
	/**
	 * @return the totalTransactionsGenerated
	 */
	public Long getTotalTransactionsGenerated() {
		return totalTransactionsGenerated;
	}
	/**
	 * @param totalTransactionsGenerated the totalTransactionsGenerated to set
	 */
	public void setTotalTransactionsGenerated(Long totalTransactionsGenerated) {
		this.totalTransactionsGenerated = totalTransactionsGenerated;
	}
	/**
	 * @return the numErrors
	 */
	public Long getNumErrors() {
		return numErrors;
	}
	/**
	 * @param numErrors the numErrors to set
	 */
	public void setNumErrors(Long numErrors) {
		this.numErrors = numErrors;
	}
	/**
	 * @return the numItemErrors
	 */
	public Long getNumItemErrors() {
		return numItemErrors;
	}
	/**
	 * @param numItemErrors the numItemErrors to set
	 */
	public void setNumItemErrors(Long numItemErrors) {
		this.numItemErrors = numItemErrors;
	}
	/**
	 * @return the numAttrErrors
	 */
	public Long getNumAttrErrors() {
		return numAttrErrors;
	}
	/**
	 * @param numAttrErrors the numAttrErrors to set
	 */
	public void setNumAttrErrors(Long numAttrErrors) {
		this.numAttrErrors = numAttrErrors;
	}
	/**
	 * @return the numInserts
	 */
	public Long getNumInserts() {
		return numInserts;
	}
	/**
	 * @param numInserts the numInserts to set
	 */
	public void setNumInserts(Long numInserts) {
		this.numInserts = numInserts;
	}
	/**
	 * @return the numItemUpdates
	 */
	public Long getNumItemUpdates() {
		return numItemUpdates;
	}
	/**
	 * @param numItemUpdates the numItemUpdates to set
	 */
	public void setNumItemUpdates(Long numItemUpdates) {
		this.numItemUpdates = numItemUpdates;
	}
	/**
	 * @return the numAttrUpdates
	 */
	public Long getNumAttrUpdates() {
		return numAttrUpdates;
	}
	/**
	 * @param numAttrUpdates the numAttrUpdates to set
	 */
	public void setNumAttrUpdates(Long numAttrUpdates) {
		this.numAttrUpdates = numAttrUpdates;
	}
	/**
	 * @return the numUpdates
	 */
	public Long getNumUpdates() {
		return numUpdates;
	}
	/**
	 * @param numUpdates the numUpdates to set
	 */
	public void setNumUpdates(Long numUpdates) {
		this.numUpdates = numUpdates;
	}
	/**
	 * @return the numDeletes
	 */
	public Long getNumDeletes() {
		return numDeletes;
	}
	/**
	 * @param numDeletes the numDeletes to set
	 */
	public void setNumDeletes(Long numDeletes) {
		this.numDeletes = numDeletes;
	}
	/**
	 * @return the messageId
	 */
	public String getMessageId() {
		return messageId;
	}
	/**
	 * @param messageId the messageId to set
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	/**
	 * @return the errorFileName
	 */
	public String getErrorFileName() {
		return errorFileName;
	}
	/**
	 * @param errorFileName the errorFileName to set
	 */
	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}
	/**
	 * @return the outputFileType
	 */
	public String getOutputFileType() {
		return outputFileType;
	}
	/**
	 * @param outputFileType the outputFileType to set
	 */
	public void setOutputFileType(String outputFileType) {
		this.outputFileType = outputFileType;
	}
	/**
	 * @return the logFileType
	 */
	public String getLogFileType() {
		return logFileType;
	}
	/**
	 * @param logFileType the logFileType to set
	 */
	public void setLogFileType(String logFileType) {
		this.logFileType = logFileType;
	}
	/**
	 * @return the errFileType
	 */
	public String getErrFileType() {
		return errFileType;
	}
	/**
	 * @param errFileType the errFileType to set
	 */
	public void setErrFileType(String errFileType) {
		this.errFileType = errFileType;
	}
}
