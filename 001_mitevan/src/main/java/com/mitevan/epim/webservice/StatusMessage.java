package com.mitevan.epim.webservice;

/**
 * Holds one job's status and counters. Every field is boxed or a String and starts out null, so
 * any value may be absent when not reported.
 */
public class StatusMessage {
	/**
	 * Status compares this by int value against the EPIMConstants sync job codes. Null makes both
	 * isSyncInSucessful and isSyncInFailed return false.
	 */
	private Integer status;
	/**
	 * Kept as the text given; nothing here parses or checks its format.
	 */
	private String jobDate;
	private String logfile;
	private String filename;
	/**
	 * Callers that unbox these counters must handle null first, or unboxing throws
	 * NullPointerException.
	 */
	private Integer totalItems;
	private Integer processingCount;
	private Integer numErrors;
	private Integer numInserts;
	private Integer numUpdates;
	private Integer numDeletes;
	private Integer numItemErrors;
	private Integer numAttrErrors;
	private Integer numAttrUpdates;
	private Integer numItemUpdates;
	
	/**
	 * @return the status
	 */
	public Integer getStatus() {
		return status;
	}
	/**
	 * @param status the status to set
	 */
	public void setStatus(Integer status) {
		this.status = status;
	}
	/**
	 * @return the jobDate
	 */
	public String getJobDate() {
		return jobDate;
	}
	/**
	 * @param jobDate the jobDate to set
	 */
	public void setJobDate(String jobDate) {
		this.jobDate = jobDate;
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
	 * @return the totalItems
	 */
	public Integer getTotalItems() {
		return totalItems;
	}
	/**
	 * @param totalItems the totalItems to set
	 */
	public void setTotalItems(Integer totalItems) {
		this.totalItems = totalItems;
	}
	/**
	 * @return the processingCount
	 */
	public Integer getProcessingCount() {
		return processingCount;
	}
	/**
	 * @param processingCount the processingCount to set
	 */
	public void setProcessingCount(Integer processingCount) {
		this.processingCount = processingCount;
	}
	/**
	 * @return the numErrors
	 */
	public Integer getNumErrors() {
		return numErrors;
	}
	/**
	 * @param numErrors the numErrors to set
	 */
	public void setNumErrors(Integer numErrors) {
		this.numErrors = numErrors;
	}
	/**
	 * @return the numInserts
	 */
	public Integer getNumInserts() {
		return numInserts;
	}
	/**
	 * @param numInserts the numInserts to set
	 */
	public void setNumInserts(Integer numInserts) {
		this.numInserts = numInserts;
	}
	/**
	 * @return the numUpdates
	 */
	public Integer getNumUpdates() {
		return numUpdates;
	}
	/**
	 * @param numUpdates the numUpdates to set
	 */
	public void setNumUpdates(Integer numUpdates) {
		this.numUpdates = numUpdates;
	}
	/**
	 * @return the numDeletes
	 */
	public Integer getNumDeletes() {
		return numDeletes;
	}
	/**
	 * @param numDeletes the numDeletes to set
	 */
	public void setNumDeletes(Integer numDeletes) {
		this.numDeletes = numDeletes;
	}
	/**
	 * @return the numItemErrors
	 */
	public Integer getNumItemErrors() {
		return numItemErrors;
	}
	/**
	 * @param numItemErrors the numItemErrors to set
	 */
	public void setNumItemErrors(Integer numItemErrors) {
		this.numItemErrors = numItemErrors;
	}
	/**
	 * @return the numAttrErrors
	 */
	public Integer getNumAttrErrors() {
		return numAttrErrors;
	}
	/**
	 * @param numAttrErrors the numAttrErrors to set
	 */
	public void setNumAttrErrors(Integer numAttrErrors) {
		this.numAttrErrors = numAttrErrors;
	}
	/**
	 * @return the numAttrUpdates
	 */
	public Integer getNumAttrUpdates() {
		return numAttrUpdates;
	}
	/**
	 * @param numAttrUpdates the numAttrUpdates to set
	 */
	public void setNumAttrUpdates(Integer numAttrUpdates) {
		this.numAttrUpdates = numAttrUpdates;
	}
	/**
	 * @return the numItemUpdates
	 */
	public Integer getNumItemUpdates() {
		return numItemUpdates;
	}
	/**
	 * @param numItemUpdates the numItemUpdates to set
	 */
	public void setNumItemUpdates(Integer numItemUpdates) {
		this.numItemUpdates = numItemUpdates;
	}
}
