/*
 * Holds a flat snapshot of one job and one of its history rows, either copied field by field from
 * a Bjob and a BjobHistory or passed in directly, and turns the raw codes into display strings.
 * Most derived getters branch first on jobStatus, to decide whether the job has finished, and then
 * on jobTypeCode parsed as an int; they return an empty string or null when a case does not apply.
 * getJobStatusStr builds a localized status line through the shared EnvironmentManager, adding a
 * per-type phase message and progress counts from historyStatus, processingCount and totalItems
 * via formatStatus. Other getters choose file names and file-type keys for the log, output and
 * error files, reading the job's additionalXmlData where the name is stored there, and canAbort,
 * canStop and canRestart gate actions on jobStatus. The only shared state is two static fields: a
 * SimpleDateFormat used under a lock and the EnvironmentManager singleton.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class JobHistoryObject {
	/**
	 * One formatter is shared by every instance. SimpleDateFormat keeps mutable state while it
	 * formats, so each *Str date getter formats inside synchronized (sd); this stops concurrent
	 * callers from corrupting each other's output.
	 */
	private static SimpleDateFormat sd = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");  
	/**
	 * Fetched once when the class loads. getJobStatusStr and getJobTypeString use it to resolve
	 * message keys against the Bsession passed to them.
	 */
	private static EnvironmentManager envMgr = EnvironmentManager.getInstance();

	
	//Bjob
    private Long jobId;
    /**
     * Numeric job type kept as a String. getFilename, getOutputNameStr and getJobStatusStr pass it
     * straight to Integer.parseInt, so a null or non-numeric value makes them throw
     * NumberFormatException. getLogFileType, getOutputFileType and getErrorFileType check for null
     * first and return an empty string.
     */
    private String jobTypeCode;
    /**
     * Compared against the EPIMConstants.JOB_STATUS_* values. Each method that reads it handles
     * null: the file getters treat it as not finished, getJobStatusStr labels it as an error, and
     * the can* checks return false.
     */
    private Long jobStatus;
    
    //BjobHistory
    private Long historyStatus;
    
    //BjobAbort
    private Long abortInd;
    
    /**
     * Copied from the job and only exposed through its getter and setter; no derived getter here
     * reads it.
     */
    private String appserverJndi;
    
    /**
     * Filled from the history row's job date by the Bjob/BjobHistory constructor, the same source
     * as jobHistoryDate; getJobdateStr formats this field, not jobHistoryDate.
     */
    private Timestamp jobdate;

    /**
     * Taken from the Bjob, not the history row; getNextExecutionTimeStr formats it with the shared
     * pattern.
     */
    private Timestamp nextExecutionTime;
    
    /**
     * Also taken from the Bjob; getStartTimeStr renders it for display and returns an empty string
     * while it is null.
     */
    private Timestamp startTime;
    
    //bjob_history
    private Timestamp jobHistoryDate;
    /**
     * Copied from the history row together with userLogin; nothing in this class derives anything
     * from either value.
     */
    private Long userId;
    private String userLogin;
    
    /**
     * Null when the job has no master repository attached; the Bjob constructor checks for that
     * before dereferencing.
     */
    private Long masterRepositoryId;
    
    /**
     * Job-specific XML text read in two different ways. getOutputNameStr parses it as item
     * attribute data for publish jobs, and getErrorFileStr deserializes it into a JobXmlObj for
     * the import job types.
     */
    private String additionalXmlData;
    
    /**
     * Returned by getLogfileStr only once historyStatus is non-null and non-zero.
     */
    private String logfile;
    
    /**
     * Raw file name from the history row. getFilename hides it unless the job is finished and is
     * not a validation job, getOutputNameStr shows it for file-producing types, and
     * getErrorFileStr derives the validation correction file from it.
     */
    private String filename;
    
    /**
     * processingCount and totalItems are the progress pair that formatStatus prints. In the phases
     * that pass isFileSize they are treated as byte counts and shown in KB.
     */
    private Long processingCount;
    /**
     * A null or non-positive total turns off the detailed status text for every job type except
     * copy hierarchy.
     */
    private Long totalItems;
    private Long totalTransactionsRequired;
    private Long totalTransactionsGenerated;
    
    
    /**
     * The error and update counters are copied from the history row and only exposed through
     * getters and setters, apart from numItemUpdates.
     */
    private Long numErrors;
    private Long numItemErrors;
    private Long numAttrErrors;
    
    private Long numInserts;
    /**
     * Besides its getter, this is the progress count shown for a snapshot job in its running
     * phase.
     */
    private Long numItemUpdates;
    private Long numAttrUpdates;
    private Long numUpdates;
    private Long numDeletes;
    
    /**
     * Set only through setMessageId; neither constructor fills it. getJobStatusStr appends it
     * after the import-config phase message for the sync-in family of job types.
     */
    private String messageId;
	
	/**
	 * Leaves every field null; callers fill the object through the setters before using any
	 * derived getter.
	 */
	public JobHistoryObject() {
		
	}
	
	/**
	 * Copies one Bjob and one of its history rows. Any exception is printed and swallowed, so a
	 * half-built object can result. If history is null, for example, jobId, jobTypeCode and
	 * jobStatus are set, and the failure at the first history read leaves the rest null.
	 */
	public JobHistoryObject(Bjob job, BjobHistory history) {
		try{
			jobId = job.getJobId();
			jobTypeCode = job.getJobTypeCode();
			jobStatus = job.getStatus();
			historyStatus = history.getStatus();
			// A job with no BjobAbort record reports an abort indicator of 0 instead of null.
			abortInd = job.getBjobAbort()==null?new Long(0):job.getBjobAbort().getAbortInd();
			appserverJndi = job.getAppserverJndi();
			jobdate = history.getJobDate();
			nextExecutionTime = job.getNextExecutionTime();
			startTime = job.getStartTime();
			// Uses the same source as jobdate, so the two fields start equal and only diverge
			// through their setters.
			jobHistoryDate = history.getJobDate();
			userId = history.getUserId();
			userLogin = history.getUserLogin();
			masterRepositoryId = job.getBmasterRepository()==null?null:job.getBmasterRepository().getMasterRepositoryId();
			additionalXmlData = job.getAdditionalXmlData();
			
			// Counters are copied as boxed Longs and may stay null; formatStatus and the status
			// logic check for null before doing arithmetic or comparisons.
			logfile =  history.getLogfile();
			filename = history.getFilename();
			processingCount = history.getProcessingCount();
			totalItems = history.getTotalItems();
			totalTransactionsRequired = history.getTotalTransactionsRequired();
			totalTransactionsGenerated = history.getTotalTransactionsGenerated();
			
			numErrors = history.getNumErrors();
			numItemErrors = history.getNumItemErrors();
			numAttrErrors = history.getNumAttrErrors();
			
			numInserts = history.getNumInserts();
			numItemUpdates = history.getNumItemUpdates();
			numAttrUpdates = history.getNumAttrUpdates();
			numUpdates = history.getNumUpdates();
			numDeletes = history.getNumDeletes();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Field-by-field constructor in declaration order. Unlike the Bjob/BjobHistory constructor it
	 * applies no defaults, so a null abortInd stays null, and messageId is still left unset.
	 */
	public JobHistoryObject(Long jobId, String jobTypeCode, Long jobStatus, Long historyStatus,
			Long abortInd, String appserverJndi, Timestamp jobdate,
			Timestamp nextExecutionTime, Timestamp startTime,
			Timestamp jobHistoryDate, Long userId, String userLogin, 
			Long masterRepositoryId, String additionalXmlData, 
			String logfile, String filename, 
			Long processingCount, Long totalItems, Long totalTransactionsRequired, Long totalTransactionsGenerated, 
			Long numErrors, Long numItemErrors, Long numAttrErrors, 
			Long numInserts, Long numItemUpdates, Long numAttrUpdates, Long numUpdates, Long numDeletes) {
				
		this.jobId = jobId;
		this.jobTypeCode = jobTypeCode;
		this.jobStatus = jobStatus;
		this.historyStatus = historyStatus;
		this.abortInd = abortInd;
		this.appserverJndi = appserverJndi;
		this.jobdate = jobdate;
		this.nextExecutionTime = nextExecutionTime;
		this.startTime = startTime;
		this.jobHistoryDate = jobHistoryDate;
		this.userId = userId;
		this.userLogin = userLogin;
		
		this.masterRepositoryId = masterRepositoryId;
		
		this.additionalXmlData = additionalXmlData;
		
		this.logfile = logfile;
	    
	    this.filename = filename;
	    this.processingCount = processingCount;
	    this.totalItems = totalItems;
	    this.totalTransactionsRequired = totalTransactionsRequired;
	    this.totalTransactionsGenerated = totalTransactionsGenerated;
	    
	    
	    this.numErrors = numErrors;
	    this.numItemErrors = numItemErrors;
	    this.numAttrErrors = numAttrErrors;
	    
	    this.numInserts = numInserts;
	    this.numItemUpdates = numItemUpdates;
	    this.numAttrUpdates = numAttrUpdates;
	    this.numUpdates = numUpdates;
	    this.numDeletes = numDeletes;
	}
	
	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobTypeCode() {
		return jobTypeCode;
	}

	public void setJobTypeCode(String jobTypeCode) {
		this.jobTypeCode = jobTypeCode;
	}

	public Long getJobStatus() {
		return jobStatus;
	}

	public void setJobStatus(Long jobStatus) {
		this.jobStatus = jobStatus;
	}

	public Long getHistoryStatus() {
		return historyStatus;
	}

	public void setHistoryStatus(Long historyStatus) {
		this.historyStatus = historyStatus;
	}

	public Long getAbortInd() {
		return abortInd;
	}

	public void setAbortInd(Long abortInd) {
		this.abortInd = abortInd;
	}

	public String getAppserverJndi() {
		return appserverJndi;
	}

	public void setAppserverJndi(String appserverJndi) {
		this.appserverJndi = appserverJndi;
	}

	public Timestamp getJobdate() {
		return jobdate;
	}
	
	/**
	 * Returns an empty string for a null date. Otherwise it uses the shared MM-dd-yyyy HH:mm:ss
	 * pattern and falls back to Timestamp.toString if formatting throws.
	 */
	public String getJobdateStr() {
		String result = "";
		if (jobdate!=null) {
			try {
				// The lock is held only for the format call, so callers formatting different
				// timestamps still wait for each other on the one shared formatter.
				synchronized (sd) { result = sd.format(jobdate); }
			} catch (Exception e) {
				result=jobdate.toString();
			}
		}
		return result;
	}

	public void setJobdate(Timestamp jobdate) {
		this.jobdate = jobdate;
	}

	public Timestamp getNextExecutionTime() {
		return nextExecutionTime;
	}
	
	/**
	 * Same null, lock and fallback rules as getJobdateStr, applied to the next execution time.
	 */
	public String getNextExecutionTimeStr() {
		String result = "";
		if (nextExecutionTime!=null) {
			try {
				synchronized (sd) { result = sd.format(nextExecutionTime); }
			} catch (Exception e) {
				result=nextExecutionTime.toString();
			}
		}
		return result;
	}

	public void setNextExecutionTime(Timestamp nextExecutionTime) {
		this.nextExecutionTime = nextExecutionTime;
	}

	public Timestamp getStartTime() {
		return startTime;
	}
	
	/**
	 * Same null, lock and fallback rules as getJobdateStr, applied to the start time.
	 */
	public String getStartTimeStr() {
		String result = "";
		if (startTime!=null) {
			try {
				synchronized (sd) { result = sd.format(startTime); }
			} catch (Exception e) {
				result=startTime.toString();
			}
		}
		return result;
	}

	public void setStartTime(Timestamp startTime) {
		this.startTime = startTime;
	}

	public Timestamp getJobHistoryDate() {
		return jobHistoryDate;
	}

	public void setJobHistoryDate(Timestamp jobHistoryDate) {
		this.jobHistoryDate = jobHistoryDate;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getUserLogin() {
		return userLogin;
	}

	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}


	public Long getMasterRepositoryId() {
		return masterRepositoryId;
	}

	public void setMasterRepositoryId(Long masterRepositoryId) {
		this.masterRepositoryId = masterRepositoryId;
	}
	
	public String getAdditionalXmlData() {
		return additionalXmlData;
	}

	public void setAdditionalXmlData(String additionalXmlData) {
		this.additionalXmlData = additionalXmlData;
	}

	public String getLogfile() {
		return logfile;
	}
	
	/**
	 * Hides the log path while historyStatus is null or 0, and turns a null path into an empty
	 * string once it is shown, so the result is never null.
	 */
	public String getLogfileStr() {
		if (historyStatus==null || historyStatus==0) {
			return "";
		} else {
			return logfile==null?"":logfile;
		}
	}

	public void setLogfile(String logfile) {
		this.logfile = logfile;
	}

	/**
	 * Returns null for a null or unfinished jobStatus and for validation jobs; otherwise returns
	 * the stored filename, which may itself be null.
	 */
	public String getFilename() {
		// only finished jobs (completed = 1, error = -1/-2) expose their file
		if (jobStatus==null) {
			return null;
		} else if (jobStatus.intValue()!=EPIMConstants.JOB_STATUS_DONE && jobStatus.intValue()!=EPIMConstants.JOB_STATUS_ERROR && jobStatus.intValue()!=EPIMConstants.JOB_STATUS_ERROR_OUT) {
			return null;
		}
		// Reached only for finished jobs; a null or non-numeric jobTypeCode throws
		// NumberFormatException here rather than returning null.
		int jobTypeCodeInt = Integer.parseInt(jobTypeCode);
		switch (jobTypeCodeInt) {
			case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
				return null;
			default:
				return filename;
		}
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getProcessingCount() {
		return processingCount;
	}

	public void setProcessingCount(Long processingCount) {
		this.processingCount = processingCount;
	}

	public Long getTotalItems() {
		return totalItems;
	}

	public void setTotalItems(Long totalItems) {
		this.totalItems = totalItems;
	}

	public Long getTotalTransactionsRequired() {
		return totalTransactionsRequired;
	}

	public void setTotalTransactionsRequired(Long totalTransactionsRequired) {
		this.totalTransactionsRequired = totalTransactionsRequired;
	}

	public Long getTotalTransactionsGenerated() {
		return totalTransactionsGenerated;
	}

	public void setTotalTransactionsGenerated(Long totalTransactionsGenerated) {
		this.totalTransactionsGenerated = totalTransactionsGenerated;
	}

	public Long getNumErrors() {
		return numErrors;
	}

	public void setNumErrors(Long numErrors) {
		this.numErrors = numErrors;
	}

	public Long getNumItemErrors() {
		return numItemErrors;
	}

	public void setNumItemErrors(Long numItemErrors) {
		this.numItemErrors = numItemErrors;
	}

	public Long getNumAttrErrors() {
		return numAttrErrors;
	}

	public void setNumAttrErrors(Long numAttrErrors) {
		this.numAttrErrors = numAttrErrors;
	}

	public Long getNumInserts() {
		return numInserts;
	}

	public void setNumInserts(Long numInserts) {
		this.numInserts = numInserts;
	}

	public Long getNumItemUpdates() {
		return numItemUpdates;
	}

	public void setNumItemUpdates(Long numItemUpdates) {
		this.numItemUpdates = numItemUpdates;
	}

	public Long getNumAttrUpdates() {
		return numAttrUpdates;
	}

	public void setNumAttrUpdates(Long numAttrUpdates) {
		this.numAttrUpdates = numAttrUpdates;
	}

	public Long getNumUpdates() {
		return numUpdates;
	}

	public void setNumUpdates(Long numUpdates) {
		this.numUpdates = numUpdates;
	}

	public Long getNumDeletes() {
		return numDeletes;
	}

	public void setNumDeletes(Long numDeletes) {
		this.numDeletes = numDeletes;
	}
	
	/**
	 * Builds the output name shown for a job. File-producing types listed first get the stored
	 * file name, publish jobs get the publication name out of the XML, and every other type gets
	 * an empty string because the switch has no default.
	 */
	public String getOutputNameStr() {
		String nameStr = "";
		// Unlike getLogFileType, no null check precedes this parse, so a null jobTypeCode throws
		// even for types that would return an empty string.
		int jobTypeCodeInt = Integer.parseInt(jobTypeCode);
		switch (jobTypeCodeInt) {	
			case EPIMConstants.JOB_TYPE_CODE_EXPORT:
			case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
			case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS:
			case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES:
			case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS:
				// A null filename becomes an empty string, keeping the method's result non-null.
				nameStr = filename==null?"":filename;
				break;
			case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
				// the publication name is stored as an attribute in the job's xml data
				if (additionalXmlData!=null && additionalXmlData.length()>0) {
					// Wraps the XML in a throwaway BmasterRepositoryItem so that ItemData can
					// parse it into a JDOM Document. Any parse or lookup failure is swallowed and
					// the name stays empty.
					try {
						BmasterRepositoryItem item = new BmasterRepositoryItem();
						item.setAttrData(additionalXmlData);
						ItemData itemData = new ItemData(item);
						Document currentDoc = itemData.getDoc();
						List<Content> currentChildren = currentDoc.getContent();
						// Walks the document's top-level content and keeps only elements; a JDOM
						// Document has a single root element, so this scans that root's direct
						// children. The break stops the inner loop at the first child named
						// publicationName.
						for (Content currentElement : currentChildren) {
							if (currentElement instanceof Element) {
								Element elem = (Element) currentElement;
								List<Element> currentAttrs = elem.getChildren();
								for (Element attr : currentAttrs) {
									if (attr.getName().equals("publicationName")) {
										// A matching element with no text yields an empty string,
										// the same result as no match.
										nameStr = attr.getValue()==null?"":attr.getValue();
										break;
									}
								}
							}
						}
					} catch (Exception ex0) {
						
					}
				}
				break;
		}
		return nameStr;
	}
	
	/**
	 * Gives the name of the error or correction archive for a finished job, or an empty string
	 * when the status, job type or job data do not call for one. Any non-empty result ends in
	 * .zip.
	 */
	public String getErrorFileStr() {
		String errorFileStr = "";
		if (jobStatus==null) {
			errorFileStr = "";
		} else if (jobStatus.intValue()==EPIMConstants.JOB_STATUS_DONE || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR_OUT) {
			// Only finished jobs reach the parse, so a bad jobTypeCode throws here only for them.
			int jobTypeCodeInt = Integer.parseInt(jobTypeCode);
			switch (jobTypeCodeInt) {	
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
				case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
					if (additionalXmlData!=null && additionalXmlData.length()>0) {
						try {
							// The XML is deserialized into a JobXmlObj and its data hash is read
							// as String to String. A wrong object type or malformed XML lands in
							// the catch and leaves the result empty.
							JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(additionalXmlData);
							HashMap<String, String> dataHash = (HashMap<String, String>) jobXmlObj.getDataHash();
							if (dataHash!=null) {
								String errorExportFileIndStr = dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES");
								// The export of error lines must be switched on with the exact
								// string 1, and a target file name must be present; any other flag
								// value gives no archive name.
								if (errorExportFileIndStr!=null && errorExportFileIndStr.equals("1") && dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME")!=null) {
									errorFileStr = dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME");
									// Swaps the last extension for .zip: items.csv gives
									// items.zip, and a.b.txt gives a.b.zip. A name with no dot,
									// such as errors, takes the else branch and becomes
									// errors.zip.
									if (errorFileStr!=null && errorFileStr.lastIndexOf(".")!=-1) {
										errorFileStr = errorFileStr.substring(0, errorFileStr.lastIndexOf(".")) + ".zip";
									} else {
										errorFileStr = errorFileStr + ".zip";
									}
								}
							}
						} catch (Exception ex3) {
							
						}
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
					// Validation jobs still need non-empty additionalXmlData to get here, although
					// the name comes from filename rather than from the XML.
					if (additionalXmlData!=null && additionalXmlData.length()>0) {
						try {
							// A null, empty or whitespace-only filename gives no correction file;
							// the second trim test adds nothing beyond the first.
							if (filename!=null && !filename.trim().equals("") && !filename.trim().equals(" ")) {
								errorFileStr = filename;
								if (errorFileStr!=null && errorFileStr.lastIndexOf(".")!=-1) {
									// Same extension swap as for imports: check.xlsx gives
									// check.zip.
									errorFileStr = errorFileStr.substring(0, errorFileStr.lastIndexOf(".")) + ".zip";
								} else {
									errorFileStr = errorFileStr + ".zip";
								}
							}
						} catch (Exception ex3) {
							
						}
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
					if (additionalXmlData!=null && additionalXmlData.length()>0) {
						try {
							JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(additionalXmlData);
							HashMap<String, String> dataHash = (HashMap<String, String>) jobXmlObj.getDataHash();
							// Saved-set imports skip the on/off flag checked for the other import
							// types and need only the file name key.
							if (dataHash!=null && dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME")!=null) {
								errorFileStr = dataHash.get("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME");
								if (errorFileStr!=null && errorFileStr.lastIndexOf(".")!=-1) {
									errorFileStr = errorFileStr.substring(0, errorFileStr.lastIndexOf(".")) + ".zip";
								} else {
									errorFileStr = errorFileStr + ".zip";
								}
							}
						} catch (Exception ex4) {
							
						}
					}
					break;
			}
		}
		return errorFileStr;
	}
	
	/**
	 * Composes the status text in two parts. First comes a localized label for jobStatus; then,
	 * while the job is active and has something to count, a phase message and progress counts
	 * taken from historyStatus. An unrecognized non-null jobStatus yields an empty label.
	 */
	public String getJobStatusStr(Bsession bsession) {
		String statusString = "";
		boolean getMoreDetail = false;
		if (jobStatus != null) {
			switch (jobStatus.intValue()) {
				case EPIMConstants.JOB_STATUS_ERROR_OUT:
				case EPIMConstants.JOB_STATUS_ERROR:
					// Both error codes share one label, so the text does not tell them apart.
					statusString = envMgr.getMessageByLocale("job.status.error", bsession);
				break;
				case EPIMConstants.JOB_STATUS_NEW:
					statusString = envMgr.getMessageByLocale("job.status.queued", bsession);
				break;
				case EPIMConstants.JOB_STATUS_DONE:
					statusString = envMgr.getMessageByLocale("job.status.complete", bsession);
				break;
				// A cancelled job gets the aborted label and no detail.
				case EPIMConstants.JOB_STATUS_CANCEL:
					statusString = envMgr.getMessageByLocale("job.status.aborted", bsession);
				break;
				case EPIMConstants.JOB_STATUS_PROCESSING:
				case EPIMConstants.JOB_STATUS_BATCH_INIT:
					statusString = envMgr.getMessageByLocale("job.status.running", bsession);
					// Only the active states ask for the second part. Finished, queued and
					// cancelled jobs show the label alone.
					getMoreDetail = true;
				break;
				case EPIMConstants.JOB_STATUS_BATCH_FINALIZE:
					statusString = envMgr.getMessageByLocale("job.status.finalize", bsession);
					getMoreDetail = true;
				break;
			}
		} else {
			// A job with no status at all is labelled as an error.
			statusString = envMgr.getMessageByLocale("job.status.error", bsession);
		}
		
		// jobTypeCode is parsed even when no detail will be shown, so a null or non-numeric code
		// makes every call throw NumberFormatException.
		int jobTypeCodeInt = Integer.parseInt(jobTypeCode);
		// Without a positive totalItems there is nothing to count against, so the detail is
		// dropped. Copy hierarchy is exempt and still reports its phase messages.
		if ((totalItems==null || totalItems<=0) && jobTypeCodeInt != EPIMConstants.JOB_TYPE_CODE_COPY_HIERARCHY) {
			getMoreDetail=false;
		}
		
		if (getMoreDetail) {
			// The separator space is added before the chain runs, so a historyStatus that matches
			// no branch leaves the label with a trailing space. Each appended piece starts with '
			// - ' when it has a message: label L, phase message M, processingCount 40 and
			// totalItems 100 give L + '  - ' + M + ' (40/100)'.
			statusString+=" ";
			// A null history status is read as 0, so the job types on the general history codes
			// report it as queued.
			long status = historyStatus==null?0:historyStatus.longValue();
			// Each job-type family checks historyStatus against its own set of history status
			// constants. A code that matches no branch adds nothing.
			switch (jobTypeCodeInt) {	
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
				case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
					if (status == EPIMConstants.SYNC_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_RUNNING) {	
						// The plain running code passes a null message, so only the counts follow
						// the separator, as in L + '  (40/100)'.
						statusString += formatStatus(null, processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_READ_RMT_DATA) {
						// Reading remote data reports byte counts in KB: a processingCount of 2048
						// and a totalItems of 10240 show ' (2 KB /10 KB)'.
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.reading.remote", bsession), processingCount, totalItems, true);
					} else if (status == EPIMConstants.SYNC_JOB_POST_PLT_CALLOUT_RUNNING) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.import.config.postPlt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_MEDIA_SYNC) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.media.sync", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_LINK_SYNC) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.link.sync", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_SNAPSHOT_SYNC) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.build.snapshot", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_VALIDATION_SYNC) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.validation.sync", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING) {
						// The import-config phase appends messageId after its message whenever one
						// has been set through setMessageId.
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.import.config.sync", bsession) + (messageId!=null ? " " + messageId : ""), processingCount, totalItems);
					}
					break;
				// This family reads historyStatus against the general JOB_HISTORY_STATUS_* codes
				// described below.
				case EPIMConstants.JOB_TYPE_CODE_SYNC_OUT:
				case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN:
				case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL:
				case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API:
				case EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT:
				case EPIMConstants.JOB_TYPE_CODE_EXPORT:
				case EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX:
				case EPIMConstants.JOB_TYPE_CODE_DROP_INDEX:
				case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
				case EPIMConstants.JOB_TYPE_CODE_CLEANUP:
				case EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC:
				case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
				case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
				case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
				case EPIMConstants.JOB_TYPE_CODE_MEDIA_BATCH:
				case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
				case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN:
				case EPIMConstants.JOB_TYPE_CODE_LINK_BATCH:
				case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:
				case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL:
				case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL:
				case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
				case EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
				case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS:
				case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS:
				case EPIMConstants.JOB_TYPE_MULTI_LANG_IMPORT:
					// These job types use the general history codes (JOB_HISTORY_STATUS_*): 0
					// queued, 1 running (counts only), 2 complete, 3 error, 4 aborted, 5 abort
					// attempt, 2000 variant generation.
					if (status == EPIMConstants.JOB_HISTORY_STATUS_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_RUNNING) {	
						statusString += formatStatus(null, processingCount, totalItems);	
					} else if (status == EPIMConstants.GENERATE_VARIANTS_JOB_EXECUTING_GENERATION) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.generateVariants.status.executingGeneration", bsession), processingCount, totalItems);
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
				case EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE:
					// Validation and exchange-template validation share the VALIDATION_JOB_*
					// codes. Besides the common states they name four sub-phases, each with its
					// own message key.
					if (status == EPIMConstants.VALIDATION_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_RUNNING) {	
						statusString += formatStatus(null, processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_IMPORT_CONFIG_RUNNING) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.validation.sync", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.validation.bulk", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.validation.promotion", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.validation.updateAll", bsession), processingCount, totalItems);
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT:
					// Snapshot jobs read historyStatus against the SNAPSHOT_JOB_* codes.
					if (status == EPIMConstants.SNAPSHOT_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SNAPSHOT_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SNAPSHOT_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SNAPSHOT_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SNAPSHOT_JOB_RUNNING) {	
						// The running snapshot phase counts numItemUpdates against totalItems
						// instead of processingCount.
						statusString += formatStatus(null, numItemUpdates, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_BULK_RULES_RUNNING) {
						statusString += formatStatus(envMgr.getMessageByLocale("validation.history.running.bulk", bsession), processingCount, totalItems);
					} 	
					break;
				case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
					// Pending-request imports use their own PENDING_REQUEST_JOB_* codes.
					if (status == EPIMConstants.PENDING_REQUEST_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_RUNNING) {
						// The running and reading phases of a pending-request import show byte
						// counts in KB.
						statusString += formatStatus(null, processingCount, totalItems, true);	
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_READ_DATA) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.reading.remote", bsession), processingCount, totalItems, true);
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_IMPORT_DATA) {
						// The import-data and report-errors phases pass null counts, so they show
						// the message alone.
						statusString += formatStatus(envMgr.getMessageByLocale("pendingRequestImport.history.import.data", bsession), null, null);	
					} else if (status == EPIMConstants.PENDING_REQUEST_JOB_REPORT_ERRORS) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.report.pending.error", bsession), null, null);	
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_COPY_DATA:
					// Copy-data jobs use the COPY_DATA_JOB_* codes.
					if (status == EPIMConstants.COPY_DATA_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_DATA_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_DATA_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_DATA_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_DATA_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_DATA_JOB_RUNNING) {	
						statusString += formatStatus(null, processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_DATA_JOB_READ_RMT_DATA) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.reading.remote", bsession), processingCount, totalItems);	
					} else if (status == EPIMConstants.COPY_DATA_JOB_MEDIA_SYNC) {
						statusString = formatStatus(envMgr.getMessageByLocale("job.status.history.media.sync", bsession), null, null);	
					} else if (status == EPIMConstants.COPY_DATA_JOB_LINK_SYNC) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.link.sync", bsession), processingCount, totalItems);	
					} else if (status == EPIMConstants.COPY_DATA_JOB_SNAPSHOT_SYNC) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.build.snapshot", bsession), processingCount, totalItems);	
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:
					// Repository promotion uses the REPO_PROMOTE_JOB_* codes plus the
					// validation-phase check below.
					if (status == EPIMConstants.REPO_PROMOTE_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_RUNNING) {	
						statusString += formatStatus(null, processingCount, totalItems);
					} else if (status == EPIMConstants.VALIDATION_JOB_REPO_PROMOTE_RUNNING || status == EPIMConstants.VALIDATION_JOB_UPDATE_ALL_RUNNING || status == EPIMConstants.REPO_PROMOTE_JOB_VALIDATION) {
						statusString += formatStatus(envMgr.getMessageByLocale("repo.promote.history.validateStaging", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_PROMOTE_ITEMS) {
						statusString += formatStatus(envMgr.getMessageByLocale("repo.promote.history.promoteItems", bsession), processingCount, totalItems);	
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT) {
						statusString += formatStatus(envMgr.getMessageByLocale("repo.promote.history.snapshotTarget", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.REPO_PROMOTE_JOB_CREATE_SAVED_SET) {
						statusString += formatStatus(envMgr.getMessageByLocale("repo.promote.history.createTempSavedSet", bsession), processingCount, totalItems);
					} 
					break;
				case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
					// Saved-set imports read historyStatus against the SYNC_JOB_* codes but
					// recognise only queue, completed, error, aborted, abort attempt, running and
					// read-remote-data. The later sync phases add nothing here.
					if (status == EPIMConstants.SYNC_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_RUNNING) {	
						statusString += formatStatus(null, processingCount, totalItems);
					} else if (status == EPIMConstants.SYNC_JOB_READ_RMT_DATA) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.reading.remote", bsession), processingCount, totalItems, true);	
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES:
					// Job type 44 uses the same codes as the group above but never shows
					// counts.
					if (status == EPIMConstants.JOB_HISTORY_STATUS_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), null, null);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), null, null);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), null, null);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), null, null);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), null, null);
					} else if (status == EPIMConstants.JOB_HISTORY_STATUS_RUNNING) {	
						// With both counts null, the running state adds nothing after the
						// separator.
						statusString += formatStatus(null, null, null);	
					} else if (status == EPIMConstants.GENERATE_VARIANTS_JOB_EXECUTING_GENERATION) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.generateVariants.status.executingGeneration", bsession), null, null);
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_COPY_HIERARCHY:
					// Copy hierarchy has no queued, finished or running branch; only its three
					// copy phases produce text.
					if (status == EPIMConstants.COPY_HIERARCHY_JOB_COPY_CODESET) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.copy.hierarchy.codeset", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_HIERARCHY_JOB_COPY_HIERARCHY_DATA) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.copy.hierarchy.data", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.COPY_HIERARCHY_JOB_COPY_PROPERTY_REPO) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.history.copy.hierarchy.property", bsession), processingCount, totalItems);
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
					// Custom jobs use the CUSTOM_JOB_* codes, covering only the six common states.
					if (status == EPIMConstants.CUSTOM_JOB_QUEUE) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.queued", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.CUSTOM_JOB_COMPLETED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.complete", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.CUSTOM_JOB_ERROR) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.error", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.CUSTOM_JOB_ABORTED) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.aborted", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.CUSTOM_JOB_ABORT_ATTEMPT) {
						statusString += formatStatus(envMgr.getMessageByLocale("job.status.abort.attempt", bsession), processingCount, totalItems);
					} else if (status == EPIMConstants.CUSTOM_JOB_RUNNING) {
						statusString += formatStatus(null, processingCount, totalItems);
					} 
					break;
			}
		}
		return statusString;
	}
	
	/**
	 * Shorthand for the plain-count form, with isFileSize false.
	 */
	private static String formatStatus(String msg, Long processing, Long total) {
		return formatStatus(msg, processing, total, false);
	}
	
	/**
	 * Builds the suffix appended after the status label: ' - msg' when msg is not blank, then a
	 * bracketed count. With both counts present, a positive total shows processing/total, so 0 and
	 * 25 give ' (0/25)'. A non-positive total with positive processing shows processing alone;
	 * otherwise nothing is added.
	 */
	private static String formatStatus(String msg, Long processing, Long total, boolean isFileSize) {
		String statusString = "";
		// A null or whitespace-only message adds no dash, leaving just the counts.
		if (msg!=null && msg.trim().length()>0) {
			statusString += " - " + msg;
		}
		if (processing!=null && total!=null) {
			// This branch and the next print the same pair, so the pair appears for any positive
			// total, including a zero or negative processing count.
			if (total > 0 && processing > 0) {
				if (isFileSize) {
					// Integer division truncates toward zero, so 1500 bytes reads as 1 KB and
					// anything under 1024 as 0 KB.
					statusString += " (" + (processing.longValue()/1024) + " KB " + "/" + (total.longValue()/1024) + " KB" +")";
				} else {
					statusString += " (" + processing + "/" + total +")";
				}
			} else if (total > 0) {
				if (isFileSize) {
					statusString += " (" + (processing.longValue()/1024) + " KB " + "/" + (total.longValue()/1024) + " KB" +")";
				} else {
					statusString += " (" + processing + "/" + total +")";
				}
			} else if (processing > 0) {
				if (isFileSize) {
					statusString += " (" + (processing.longValue()/1024) + " KB" + ")";
				} else {
					statusString += " (" + processing + ")";
				}
			} else {
				statusString += "";
			}
		} else if (processing!=null) {
			if (processing > 0) {
				if (isFileSize) {
					statusString += " (" + (processing.longValue()/1024) + " KB" +")";
				} else {
					statusString += " (" + processing +")";
				}
			} else {
				statusString += "";
			}
		}
		return statusString;
	}
	
	/**
	 * Maps the job type to a log-file type key without consulting jobStatus. A null jobTypeCode is
	 * checked before parsing and yields an empty string, as do the types mapped to empty and any
	 * unlisted code.
	 */
	public String getLogFileType() {
		String logFileType="";
		if (jobTypeCode!=null) {
			int jobTypeCodeInt = Integer.parseInt(jobTypeCode);
			switch (jobTypeCodeInt) {	
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
				case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_WEBPROD_SPLITCLONE:
				case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
					// All seven import-style types, including saved-set and web split-clone, share
					// the sync-in log key.
					logFileType = "syncInLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_SYNC_OUT:
					logFileType = "syncOutLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
				case EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE:
					logFileType = "validationLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN:
				case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS:
					logFileType = "migrationInLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL:
				case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API:
					logFileType = "updateAllLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT:
					logFileType = "migrationOutLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_EXPORT:
				case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
				case EPIMConstants.JOB_TYPE_CODE_CLONE:
					logFileType = "exportLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX:
				case EPIMConstants.JOB_TYPE_CODE_DROP_INDEX:
					logFileType = "textIndexLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
					logFileType = "withdrawLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_CLEANUP:
					logFileType = "cleanupLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC:
					logFileType = "importDynAssocLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT:
				case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
					logFileType = "snapshotLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_MEDIA_BATCH:
					// Media batches get no log key, the same outcome as an unlisted code.
					logFileType = "";
					break;
				case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
					logFileType = "pendingRequestExportLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
					logFileType = "pendingRequestImportLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN:
					logFileType = "pendingRequestLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_LINK_BATCH:
				case EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT:
					logFileType = "importLinksLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL:
					logFileType = "replaceAllLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:
				case EPIMConstants.JOB_TYPE_CODE_COPY_DATA:
					logFileType = "copyDataLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL:
				case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL:
				case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL:
				case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
					// The four production and archive bulk types also get no log key.
					logFileType = "";
					break;
				case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
					logFileType = "publishLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:
					logFileType = "repoPromoteLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_CREATE_CODE_SET_FROM_REPO:
					logFileType = "createCodeSetFromRepoLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_TAXONOMY_NODE_SEQUENCE:
					logFileType = "TaxonomyNodeUpdateLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS:
				case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES:
				case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS:
					logFileType = "generateVariantsLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_COPY_HIERARCHY:
					logFileType = "copyHierarchyLog";
					break;
				case EPIMConstants.JOB_TYPE_MULTI_LANG_IMPORT:
					logFileType = "multiLangImportLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_CODE_SET_IMPORT:
					logFileType = "codeSetImportLog";
					break;
				case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
					logFileType = "customJobLog";
					break;
				default:
					logFileType = "";
					break;
			}
		}
		return logFileType;
	}
	
	/**
	 * Gives an output-file type key only for finished jobs, chosen by job type. The long case list
	 * at the end falls through to default, so those types and any unlisted code give an empty
	 * string.
	 */
	public String getOutputFileType() {
		String catalogFileType = "";
		if (jobStatus==null) {
			catalogFileType = "";
		} else if (jobStatus.intValue()==EPIMConstants.JOB_STATUS_DONE || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR_OUT) {
			// A finished job with a null jobTypeCode skips the parse and returns an empty string.
			if (jobTypeCode!=null) {
				int jobTypeCodeInt = Integer.parseInt(jobTypeCode);	
				switch (jobTypeCodeInt) {	
					case EPIMConstants.JOB_TYPE_CODE_SYNC_OUT:
						catalogFileType = "syncOutFile";
						break;
					case EPIMConstants.JOB_TYPE_CODE_MIGRATION_OUT:
						catalogFileType = "migrationOutFile";
						break;
					case EPIMConstants.JOB_TYPE_CODE_EXPORT:
					case EPIMConstants.JOB_TYPE_CODE_EXPORT_BUNDLE:
						catalogFileType = "exportFile";
						break;
					case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_EXPORT:
						catalogFileType = "pendingRequestExportFile";
						break;
					case EPIMConstants.JOB_TYPE_CODE_PUBLISH_OUTPUT:
						catalogFileType = "publishFile";
						break;
					case EPIMConstants.JOB_TYPE_CODE_GENERATE_VARIANTS:
					case EPIMConstants.JOB_TYPE_CODE_DELETE_IMAGES:
					case EPIMConstants.JOB_TYPE_CODE_REPORT_VARIANTS:
						catalogFileType = "generateVariantsFile";
						break;
					case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
						catalogFileType = "customJobOutput";
						break;
					case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
					case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
					case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN:
					case EPIMConstants.JOB_TYPE_CODE_UPDATE_ALL:
					case EPIMConstants.JOB_TYPE_CODE_DELIST_ALL:
					case EPIMConstants.JOB_TYPE_CODE_DELETE_ALL:
					case EPIMConstants.JOB_TYPE_CODE_TRX_MANAGE_ALL:
					case EPIMConstants.JOB_TYPE_CODE_STATE_MANAGE_ALL:
					case EPIMConstants.JOB_TYPE_CODE_UPDATE_BY_API:
					case EPIMConstants.JOB_TYPE_CODE_REBUILD_INDEX:
					case EPIMConstants.JOB_TYPE_CODE_DROP_INDEX:
					case EPIMConstants.JOB_TYPE_CODE_WITHDRAW:
					case EPIMConstants.JOB_TYPE_CODE_CLEANUP:
					case EPIMConstants.JOB_TYPE_CODE_IMPORT_DYNASSOC:
					case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT:
					case EPIMConstants.JOB_TYPE_CODE_MIGRATION_IN_USERS:
					case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
					case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
					case EPIMConstants.JOB_TYPE_CODE_SNAPSHOT_BATCH:
					case EPIMConstants.JOB_TYPE_CODE_MEDIA_BATCH:
					case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_IMPORT:
					case EPIMConstants.JOB_TYPE_CODE_PENDING_REQUEST_RUN:
					case EPIMConstants.JOB_TYPE_CODE_LINK_BATCH:
					case EPIMConstants.JOB_TYPE_CODE_REPLACE_ALL:
					case EPIMConstants.JOB_TYPE_CODE_REPLACE_BY_API:
					case EPIMConstants.JOB_TYPE_CODE_COPYTOPRODUCTION_ALL:
					case EPIMConstants.JOB_TYPE_CODE_REVERTFROMPRODUCTION_ALL:
					case EPIMConstants.JOB_TYPE_CODE_MOVETOARCHIVE_ALL:
					case EPIMConstants.JOB_TYPE_CODE_RESTORETOSTAGING_ALL:
					case EPIMConstants.JOB_TYPE_CODE_COPY_DATA:
					case EPIMConstants.JOB_TYPE_CODE_LINK_IMPORT:
					case EPIMConstants.JOB_TYPE_CODE_REPO_PROMOTE:
					case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
					case EPIMConstants.JOB_TYPE_MULTI_LANG_IMPORT:
					case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
					case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
					case EPIMConstants.JOB_TYPE_CODE_VALIDATE_EXCHANGE_TEMPLATE:
					// The listed cases share the default, making explicit which known types
					// produce no output file.
					default:
						catalogFileType = "";
						break;
				}
			}
		}
		return catalogFileType;
	}
	
	/**
	 * Error-file type key. Import and validation types return theirs only for a finished job,
	 * while the custom type returns its key whatever the status, including null.
	 */
	public String getErrorFileType() {
		String errorFileType = "";
		if (jobTypeCode!=null) {
			int jobTypeCodeInt = Integer.parseInt(jobTypeCode);
			switch (jobTypeCodeInt) {	
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_SQLSVR:
				case EPIMConstants.JOB_TYPE_CODE_SYNC_IN_BUNDLE:
				case EPIMConstants.JOB_TYPE_CODE_SAVED_SET_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_DEDUPLICATION_IMPORT:
				case EPIMConstants.JOB_TYPE_CODE_IMPORT_STREAM:
					// Same finished-state rule as getErrorFileStr, so a type key is offered only
					// when that method could build a name.
					if (jobStatus==null) {
						errorFileType = "";
					} else if (jobStatus.intValue()==EPIMConstants.JOB_STATUS_DONE || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR_OUT) {
						errorFileType = "errorExportFile";
					} else {
						errorFileType = "";
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_VALIDATION:
					if (jobStatus==null) {
						errorFileType = "";
					} else if (jobStatus.intValue()==EPIMConstants.JOB_STATUS_DONE || jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR|| jobStatus.intValue()==EPIMConstants.JOB_STATUS_ERROR_OUT) {
						errorFileType = "validationCorrectionFile";
					} else {
						errorFileType = "";
					}
					break;
				case EPIMConstants.JOB_TYPE_CODE_CUSTOM:
					errorFileType = "customJobError";
					break;
				default:
					errorFileType = "";
					break;
			}
		}
		return errorFileType;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * True for a queued or active job. canStop drops the queued state, and a queued job is also
	 * restartable.
	 */
	public boolean canAbort() {
		boolean result = false;
		if (jobStatus==null) {
			result = false;
		} else if (jobStatus.longValue()==EPIMConstants.JOB_STATUS_NEW || 
				   jobStatus.longValue()==EPIMConstants.JOB_STATUS_PROCESSING || 
				   jobStatus.longValue()==EPIMConstants.JOB_STATUS_BATCH_INIT || 
				   jobStatus.longValue()==EPIMConstants.JOB_STATUS_BATCH_FINALIZE ) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True for the active states only: the same set as canAbort minus JOB_STATUS_NEW.
	 */
	public boolean canStop() {
		boolean result = false;
		if (jobStatus==null) {
			result = false;
		} else if (jobStatus.longValue()==EPIMConstants.JOB_STATUS_PROCESSING || 
		   		   jobStatus.longValue()==EPIMConstants.JOB_STATUS_BATCH_INIT || 
		   		   jobStatus.longValue()==EPIMConstants.JOB_STATUS_BATCH_FINALIZE ) {
			result = true;
		}
		return result;
	}
	
	/**
	 * True for queued, cancelled, both error codes and done; the active states return false.
	 */
	public boolean canRestart() {
		boolean result = false;
		if (jobStatus==null) {
			result = false;
		} else if (jobStatus.longValue()==EPIMConstants.JOB_STATUS_NEW || 
		   		   jobStatus.longValue()==EPIMConstants.JOB_STATUS_CANCEL || 
		   		   jobStatus.longValue()==EPIMConstants.JOB_STATUS_ERROR || 
		   		   jobStatus.longValue()==EPIMConstants.JOB_STATUS_ERROR_OUT ||
		   		   jobStatus.longValue()==EPIMConstants.JOB_STATUS_DONE	) {
			result = true;
		}
		return result;
	}

	/**
	 * Looks up the message key for jobTypeCode in the constants map and resolves it through the
	 * EnvironmentManager. A missing or empty key falls back to the raw code, so an unmapped type
	 * still shows its number.
	 */
	public String getJobTypeString(Bsession bsession) {
		OrderedHashMap<String, String> jobTypeCodeToNameMap = EPIMConstants.getJobTypeCodeToMessageKeyMap();
		String typeString = jobTypeCodeToNameMap.get(jobTypeCode);
		if (typeString==null || typeString.equals("")) {
			typeString = jobTypeCode;
		} else {
			typeString = envMgr.getMessageByLocale(typeString, bsession);
		}
		return typeString;
	}
}
