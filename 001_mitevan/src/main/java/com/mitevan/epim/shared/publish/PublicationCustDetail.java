/*
 * Holds the details of one custom publish step as a mutable bean: job and publication-context IDs,
 * a method key, output directory and file name, table name, error, item and process counters, and
 * string or list return values. toJsonString serializes the bean with Gson. The three static
 * tables pair method keys with display labels: the full list, the subset used for CSV output and
 * the subset used for XML output.
 */
package com.mitevan.epim.shared.publish;

import com.google.gson.Gson;

import java.util.ArrayList;

public class PublicationCustDetail {
	/**
	 * Each row is {key, label}. The keys split the three processPublishedData overloads by target
	 * and use jobCompleted for the completion hook, so they are not the Java method names
	 * themselves. Gson skips static fields, so these tables never appear in the JSON.
	 */
	public static final String[][] allPubMethods = {
		{"getColumnNamesToBeRemovedFromCSVFile", "Get ColumnNamesToBeRemovedFromCSVFile"},
		{"processPublishedDataToTable", "Process PublishedDataToTable"},
		{"processPublishedDataToWriter", "Process PublishedDataToWriter"},
		{"processPublishedDataToStringBuffer","Process PublishedDataToStringBuffer"},
		{"postPublish", "Call Post Publish"},
		{"jobCompleted", "Job Completed"}
	};
	
	
	/**
	 * The CSV subset drops the three processing entries; the XML subset below drops the
	 * column-removal entry. Both keep postPublish and jobCompleted.
	 */
	public static final String[][] pubMethodsForCSV = {
		{"getColumnNamesToBeRemovedFromCSVFile", "Get ColumnNamesToBeRemovedFromCSVFile"},
		{"postPublish", "Call Post Publish"},
		{"jobCompleted", "Job Completed"}
	};
	
	public static final String[][] pubMethodsForXML = {
		{"processPublishedDataToTable", "Process PublishedDataToTable"},
		{"processPublishedDataToWriter", "Process PublishedDataToWriter"},
		{"processPublishedDataToStringBuffer","Process PublishedDataToStringBuffer"},
		{"postPublish", "Call Post Publish"},
		{"jobCompleted", "Job Completed"}
	};

	/**
	 * Gson leaves out null fields by default, so the Long IDs and returnArrayList appear in the
	 * JSON only once set, while the String fields start as empty strings and are always written.
	 */
	private Long jobId = null;
	private Long pubContextId = null;
	private String pubName = "";
	private String pubTypeCode = "";
	private String method = "";
	private String fullPathDirToZip = "";
	private String fileName = "";
	private String tableName = "";
	private long errCount = 0;
	private long itemTotal = 0;
	/**
	 * Gson names JSON keys after fields, so this field is written as procesCount, and renaming any
	 * field changes the JSON a reader sees.
	 */
	private long procesCount = 0;
	private String returnStr = "";
	private ArrayList<String> returnArrayList = null;
	
	public PublicationCustDetail(){		
	}

	/**
	 * Sets only the IDs and method key; directory, file name and the other strings keep their
	 * empty defaults.
	 */
	public PublicationCustDetail(Long jobId, Long pubContextId, String method) {
		super();
		this.jobId = jobId;
		this.pubContextId = pubContextId;
		this.method = method;
	}
	
	
	public PublicationCustDetail(Long jobId, Long pubContextId, String fullPathDirToZip,
			String fileName, String method) {
		super();
		this.jobId = jobId;
		this.pubContextId = pubContextId;
		this.method = method;
		this.fullPathDirToZip = fullPathDirToZip;
		this.fileName = fileName;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getPubContextId() {
		return pubContextId;
	}

	public void setPubContextId(Long pubContextId) {
		this.pubContextId = pubContextId;
	}
	
	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public String getReturnStr() {
		return returnStr;
	}

	public void setReturnStr(String returnStr) {
		this.returnStr = returnStr;
	}
	
	public ArrayList<String> getReturnArrayList() {
		return returnArrayList;
	}

	public void setReturnArrayList(ArrayList<String> returnArrayList) {
		this.returnArrayList = returnArrayList;
	}

	/**
	 * Serializes every non-static field with its current value; if Gson throws, the stack trace is
	 * printed and an empty string is returned.
	 */
	public String toJsonString () {
		String jsonStr = "";
		try {
			Gson gson = new Gson();
			jsonStr = gson.toJson(this);
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return jsonStr;
	}

	public String getFullPathDirToZip() {
		return fullPathDirToZip;
	}

	public void setFullPathDirToZip(String fullPathDirToZip) {
		this.fullPathDirToZip = fullPathDirToZip;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public long getErrCount() {
		return errCount;
	}

	public void setErrCount(long errCount) {
		this.errCount = errCount;
	}

	public long getItemTotal() {
		return itemTotal;
	}

	public void setItemTotal(long itemTotal) {
		this.itemTotal = itemTotal;
	}

	public long getProcesCount() {
		return procesCount;
	}

	public void setProcesCount(long procesCount) {
		this.procesCount = procesCount;
	}

	public String getPubTypeCode() {
		return pubTypeCode;
	}

	public void setPubTypeCode(String pubTypeCode) {
		this.pubTypeCode = pubTypeCode;
	}

	public String getPubName() {
		return pubName;
	}

	public void setPubName(String pubName) {
		this.pubName = pubName;
	}
	
	
}
