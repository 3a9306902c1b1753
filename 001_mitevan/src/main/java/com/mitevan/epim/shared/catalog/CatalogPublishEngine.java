/*
 * Runs a catalog publication from an XML specification through to its output files. The
 * specification string is parsed into a PubSpecObj, and publishData then resolves the publication
 * context, builds the node tree and user preference, and hands the work to a format-specific
 * publisher class chosen by the context's group type and type code. publishJob is the entry point
 * for scheduled jobs. The publishItem overloads serve direct calls whose result goes into a
 * StringBuffer or a list. Batch jobs keep their state in the shared PublishJobSetting singleton,
 * keyed by job ID, so publishMultiThreadBatch and finalizeMultiThread can pick it up later. After
 * publishing, postPublishData zips, transmits and notifies, and cleanupPublishData updates the
 * history record and deletes the working directory; the instance fields publishHistoryVO,
 * logFileWriter and recordCsvLogWriter carry state between these steps.
 */
package com.mitevan.epim.shared.catalog;

import com.adobe.ns.InDesign.soap.IDSPScriptArg;
import com.adobe.ns.InDesign.soap.RunScriptParameters;
import com.adobe.ns.InDesign.soap.holders.DataHolder;
import com.csvreader.CsvWriter;
import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.catalog.util.PublishJobSettingObj;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.PubFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.TransmissionOptionFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BenablePub;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BpubContext;
import com.mitevan.epim.shared.model.BpubContextMapRep;
import com.mitevan.epim.shared.model.BpubMappingDetail;
import com.mitevan.epim.shared.model.Bpublication;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.publish.CustomCatalogPublishXMLInterface;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ZipUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import localhost.Service_wsdl.Service;
import localhost.Service_wsdl.ServiceLocator;
import localhost.Service_wsdl.ServiceStub;

import org.apache.axis.SimpleChain;
import org.apache.axis.configuration.BasicClientConfig;
import org.apache.axis.transport.http.CommonsHTTPSender;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/*******
 * This class performs the overall action of publication including getting 
 * the mapping elements, running the publication logic, get the result data,
 * created the output file.  It can be run as a batch job or used by other java methods.
 * 
 *
 */


public class CatalogPublishEngine {
	/**
	 * Component name passed as the first argument of every CatalogException built in this class,
	 * so error messages are looked up under the publish component.
	 */
	protected final static String  CATALOG_PUBLISH_COMPONENT = "catalog.publish";

	protected Locale locale = Locale.US;
	

	private boolean doBatch = true;

	/**
	 * Singletons fetched once when the class loads; every engine instance shares the same
	 * environment, logger and facades.
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static AdminFacade af_ = AdminFacade.getInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade rdf_ = RepositoryDataFacade.getInstance();
	protected static RepositoryFacade rf_ = RepositoryFacade.getInstance();
	protected static PubFacade pubf_ = PubFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();
	protected static DAMInfoFacade damInfoFacade = DAMInfoFacade.getInstance();
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getInstance();
	protected static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	/**
	 * Process-wide store of per-job state keyed by job ID. publishData fills it for job runs, and
	 * publishMultiThreadBatch, finalizeMultiThread and cleanupPublishData read it back, so those
	 * calls may run on a different engine instance from the one that started the job.
	 */
	protected static PublishJobSetting jobSetting = PublishJobSetting.getInstance();
	/**
	 * One PubUtil shared by all instances; it gets every piece of state it needs through its
	 * parameters, such as the log writer, the session and the link relation map.
	 */
	protected static PubUtil pubUtil = new PubUtil();

	
	/**
	 * Directory settings are read from configuration once, at class load, so changing them needs a
	 * restart. Each one is passed through FileUtility.getValidPathString before a file name is
	 * appended; outputPath holds the working directory and the zip, and logPath holds the log
	 * files.
	 */
	protected static String outputPath = env
			.getConfig("publish.output.path");
	protected static String inputPath = env
			.getConfig("publish.input.path");
	protected static String logPath = env
			.getConfig("publish.log.path");

	
	
	
	
	/**
	 * History record of the current job. publishJob, publishMultiThreadBatch and
	 * finalizeMultiThread set it, and the post-publish and cleanup steps read it; it stays null
	 * until one of those methods has run on this instance.
	 */
	protected BjobHistory publishHistoryVO = null;

	private Bsession bsession;
	/**
	 * Built by publishData only when the specification carries a pending-as-of date. When it is
	 * non-null, the job stores a null pending-request object set ID instead of the one found among
	 * the pending requests.
	 */
	private  BtextSearchConfig pendingDateTextSearchConfig = null;
	
	/**
	 * Link relation info keyed by string. The context constructors fill it through
	 * initLinkRelInfoHash, and node building and the formula helpers read it. The single-argument
	 * constructor leaves it empty.
	 */
	private HashMap<String, PubRepLinkrelInfoObj> repLinkRelInfoHash = new HashMap<String, PubRepLinkrelInfoObj>();
	
	/**
	 * Log writer for the job, created by createLogWriter in publishJob or taken from jobSetting
	 * for batch and finalize steps; it is null when the history has no log file name.
	 */
	private PrintWriter logFileWriter = null;
	/**
	 * Per-record CSV log created next to the text log by createLogWriter as a side effect, with
	 * its header row already written; it is stored in jobSetting so that batch finalization can
	 * reach it.
	 */
	private CsvWriter recordCsvLogWriter = null;
	/**
	 * Copied from the publisher's isJobAborted after each dispatch and rechecked in
	 * postPublishData; when true, the callouts, zip, transmission and notification steps are
	 * skipped.
	 */
	private boolean jobAborted = false;
	
	
	
	/**
	 * Creates an engine without loading link relation info, so the formula helpers run against an
	 * empty map.
	 */
	public CatalogPublishEngine(Bsession bsession){
		this.bsession = bsession;
	}
	/**
	 * Loads link relation info for the context into repLinkRelInfoHash at construction;
	 * logFileWriter is still null at this point, so that null is what the loader receives as its
	 * writer.
	 */
	public CatalogPublishEngine(BpubContext pubContext, Bsession bsession) throws Exception{
		this.bsession = bsession;
		pubUtil.initLinkRelInfoHash(pubContext, repLinkRelInfoHash, logFileWriter, bsession);
	}
	/**
	 * Same as the two-argument context constructor, with the useCache flag passed through to the
	 * loader.
	 */
	public CatalogPublishEngine(BpubContext pubContext, boolean useCache, Bsession bsession) throws Exception{
		this.bsession = bsession;
		pubUtil.initLinkRelInfoHash(pubContext, repLinkRelInfoHash, useCache, logFileWriter, bsession);
	}

	
	/**
	 * Processes one batch of item IDs for a job whose state publishData has already stored in
	 * jobSetting; without that stored state, the missing context makes the method return false.
	 * The dispatch mirrors publishData, except that group type 2 and type codes 11 and 12 do no
	 * work here, and code 23 always uses the XML exchange publisher. Publisher failures are
	 * rethrown as CatalogException.
	 */
	public boolean publishMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList) throws CatalogException{
		boolean result=true;
		

		
		BpubContext pubContext = jobSetting.getPubContext(jobId);
		jobSetting.getPubOutput(jobId);

		this.publishHistoryVO = jobSetting.getHistoryVO(jobId);
				
		// The writer comes from jobSetting, so the lines for every batch land in the single log
		// opened by publishJob.
		this.logFileWriter = jobSetting.getLogFileWriter(jobId);
		
		// This start line pairs with the finish line in the finally block, so each batch is
		// bracketed in the job log even when it returns early or fails.
		pubUtil.writeLog(logFileWriter, "Process batch "+batchId+" of job "+jobId+" - "+Calendar.getInstance().getTime());
		
		try{
			if(pubContext==null){
				return false;
			}

			if(pubContext.getBpubContextGroup()!=null && pubContext.getBpubContextGroup().getGroupType()!=null && pubContext.getBpubContextGroup().getGroupType()==2){
				//handled at the beginning of the job
				
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==1){
				CatalogPublishXml publishXml = new CatalogPublishXml(logFileWriter, bsession);
				publishXml.publishDataBatch(jobId, batchId, itemIdList);
				this.jobAborted = publishXml.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==23){
				CatalogPublishXmlExchange publishXmlExchange = new CatalogPublishXmlExchange(logFileWriter, bsession);
				publishXmlExchange.publishDataBatch(jobId, batchId, itemIdList);
				this.jobAborted = publishXmlExchange.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==22){
				CatalogPublishJson publishJson = new CatalogPublishJson(logFileWriter, bsession);
				publishJson.publishDataBatch(jobId, batchId, itemIdList);
				this.jobAborted = publishJson.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==11){
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==12){
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==13){
				// Type 13 loads a custom publisher by class name through reflection, falling back
				// to CatalogPublishXmlCustom when the context names none. The class needs a public
				// no-argument constructor and must implement CustomCatalogPublishXMLInterface; a
				// failed lookup, a failed instantiation or a failed cast all end in the same "not
				// found" exception.
				String calloutClass = pubContext.getCustomCalloutClass();
				if(calloutClass==null || calloutClass.length()==0){
					calloutClass = "com.mitevan.epim.shared.catalog.CatalogPublishXmlCustom";
				}
				CustomCatalogPublishXMLInterface customAction=null;
				try{
					Class<?> customClass = Class.forName (calloutClass);
			    	Object customClassObj = customClass.newInstance();
			    	customAction = (CustomCatalogPublishXMLInterface)customClassObj;
				}catch(Exception ex){
					pubUtil.writeLog(logFileWriter, "Error loading custom callout "+calloutClass);
					pubUtil.writeLog(logFileWriter, ex.toString());
					throw new Exception("Custom processing class "+pubContext.getCustomCalloutClass()+" not found.");
				}
				if(customAction!=null){
					try{
						// initialize must run before publishDataBatch so that the instance has the
						// log writer and the session. Any failure is rewrapped with only its
						// message text.
						customAction.initialize(logFileWriter, bsession);
						customAction.publishDataBatch(jobId, batchId, itemIdList);
						this.jobAborted = customAction.isJobAborted();
					}catch(Exception ex){
						throw new Exception("customAction.processPublishedData failed:"+ex.getMessage());
					}
				}
			}else if((pubContext.getTypeCode()!=null && pubContext.getTypeCode()==3) || pubContext.getTypeCode()==4 || pubContext.getTypeCode()==5){
				CatalogPublishStandardCsv publishCsv = new CatalogPublishStandardCsv(logFileWriter, recordCsvLogWriter, bsession);
				publishCsv.publishDataBatch(jobId, batchId, itemIdList);
				this.jobAborted = publishCsv.isJobAborted();
			}

		}catch(CatalogException ex){
		    // Both handlers log the failure and rethrow it as a CatalogException with the original
		    // as its cause, so callers see an exception rather than a false return.
		    this.logger.severe(ex);
		    logger.log(Level.SEVERE, env.getMessageByLocale("catalog.publish.failed", bsession));
			result = false;
			this.logger.severe(env.getMessageByLocale("catalog.publish.failed", bsession));
			
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.replaceAll.failed", vargs, ex, bsession);
		}catch(Exception ex){
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.replaceAll.failed", bsession));
			result = false;
			this.logger.severe(env.getMessageByLocale("catalog.replaceAll.failed", bsession));
			
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.replaceAll.failed", vargs, ex, bsession);
			
		}finally{
	    	this.logger.log(Level.INFO, "Exit batchId = " + batchId);
			pubUtil.writeLog(logFileWriter, "Finish batch "+batchId+" of job "+jobId+" - "+Calendar.getInstance().getTime());
	    }
		return result;
	}
	
	/**
	 * Entry point for a scheduled publication job. It validates the history record and the
	 * specification string, derives the log and output base name, opens the log, checks for an
	 * abort request, parses the specification and calls publishData. It returns false when the job
	 * was aborted or when pubTotal counts any error; other failures mark the history as
	 * PUBLISH_OUTPUT_JOB_ERROR and are rethrown as CatalogException.
	 */
	public boolean publishJob(BjobHistory publishHistory, String publicationName, String publicationInputFQName, String publicationSpec, 
			HashMap<Long,String> publishLogHash)throws CatalogException {
		this.logger.log(Level.INFO, "Enter");
		boolean noError = true;
		PubTotal pubTotal = new PubTotal();
		// Placeholder only; it is replaced by the base name derived from the log file name before
		// any output is written.
		String publishFileName = "publishFileName";
		
		// Passed to publishData, which stores this same object in jobSetting for job runs, so
		// batch finalization reads the output details from it.
		PubOutput pubOutput = new PubOutput();

		try{
			
			if(publishHistory==null || publishHistory.getBjob()==null || publishHistory.getBjob().getJobId()==null){
				noError = false;
				Object[] vargs = new Object[0];
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish.job.null", vargs, bsession);
			}
			this.publishHistoryVO=publishHistory;
			if(publicationSpec==null || publicationSpec.length()==0){
				noError = false;
				Object[] vargs = new Object[0];
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish.spec.filename.null", vargs, bsession);
			}

			// The running status is set only in memory here; it is persisted through
			// updatePublishStatus below or by a later history update.
			publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_RUNNING);

			
			// A missing or blank log file name is generated from the job ID: job 42 named "Spring"
			// gives "publish42Spring.log", and without a name it gives "publish42_<current
			// millis>.log".
			String logFileName = publishHistory.getLogfile();		
			if(logFileName==null||logFileName.trim().equals("")||logFileName.trim().equals(" ")){
				if(publicationName==null||publicationName.trim().equals("")
						||publicationName.trim().equals(" ")){
					logFileName = "publish" + publishHistoryVO.getBjob().getJobId() + "_" + System.currentTimeMillis() + ".log";	
				}else{
					logFileName = "publish" + publishHistoryVO.getBjob().getJobId() + publicationName + ".log";
				}			
				// The generated name is persisted through updatePublishStatus, which stores the
				// record only when it already has a history ID.
				publishHistoryVO.setLogfile(logFileName);
				updatePublishStatus();
			}
			
			// Removes the last four characters (the ".log" extension) to get the base name shared
			// by the working directory, the zip and the CSV: "publish42Spring.log" becomes
			// "publish42Spring".
			publishFileName = logFileName.substring(0,logFileName.length()-4);		
			logger.log(Level.FINE, "Initialize publish job settings");
			// Opens the log in append mode, so earlier content for this log file is kept. This
			// relies on publishHistoryVO being set above and holding the log file name, since
			// createLogWriter reads both from it.
			logFileWriter = createLogWriter(true);

			// The abort request is checked before any work starts; returning here still runs the
			// finally block, which writes the end line and closes the log for non-batch jobs.
			this.jobAborted = pubUtil.jobAborted(this.publishHistoryVO, logFileWriter, this.jobAborted, bsession);
			if(this.jobAborted){
				return false;
			}
			
			pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.start", bsession),publicationName,Calendar.getInstance().getTime()));			
			pubUtil.writeLog(logFileWriter, "Publish spec: "+publicationSpec);
			pubUtil.writeLog(logFileWriter, "");
			// Parses the XML specification; malformed XML or an invalid ID inside it raises an
			// exception that reaches the generic handler below.
			PubSpecObj pubSpecObj = getPubSpecObj(publicationSpec);
			if(pubSpecObj==null){
				pubUtil.writeLog(logFileWriter, "IInvalid publish specification: "+publicationSpec);
			}
			
			// A null outputObj selects the file-output path in publishData.
			publishData(publicationName,publicationInputFQName,pubSpecObj,publishLogHash,publishFileName, pubTotal, pubOutput, null);
			
		}catch(CatalogException ce){
			// On failure, the status is set to error and stored with null totals before the
			// exception is rethrown, so the job never stays in the running state.
			this.publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR);
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, null, bsession);
			this.logger.severe(env.getMessageByLocale("catalog.publish.failed", bsession)+": "+ce.getMessage());
			noError = false;
			pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.failed", bsession)+"  EXCEPTION: "+ce.getMessage());

			throw ce;
		}catch(Exception ex){
			this.publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_ERROR);
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, null, null, bsession);	
			this.logger.severe(env.getMessageByLocale("catalog.publish.failed", bsession), ex);
			noError = false;
			
			pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.failed", bsession)+"  EXCEPTION: "+pubUtil.formatErrorMessage(ex));

			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, ex, bsession);
			
		}finally{
			//for batch job, log is handled at the end of each segment job. See CatalogPublishXml
			//for template, log is handled by the CatalogPublishXmlExchange itself.
			if(pubOutput!=null){
				// Only non-batch jobs write the end line and close the log here. Batch jobs keep
				// the writer open in jobSetting because their batches and finalizeMultiThread
				// still write to it.
				if(publishHistory!=null && !jobSetting.isBatchJob(publishHistory.getBjob().getJobId())){
					pubUtil.writeLog(logFileWriter, "");
					pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.end", bsession),publicationName,Calendar.getInstance().getTime()));
					closeLog();
				}
			}
		}
		this.logger.log(Level.INFO, "Exit");

		// Item errors do not throw: a run of 100 items with 2 errors completes normally but
		// returns false.
		if(pubTotal.getErrCount()!=0){
			noError = false;
		}
		return noError;

	}
	/**
	 * Shared core for job runs and direct calls. It resolves the context, prepares the output
	 * directories, builds the node tree and the converted user preference, stores the settings (in
	 * jobSetting for jobs, in a local PublishJobSettingObj otherwise) and dispatches to a
	 * publisher. It then either finalizes or post-processes the run. pubSpecObj.isJob() selects
	 * the job behaviour, and outputObj selects where a direct call's result goes.
	 */
	private void publishData(String publicationName, String publicationInputFQName, PubSpecObj pubSpecObj, HashMap<Long,String> publishLogHash, String publishFileName, 
			PubTotal pubTotal, PubOutput pubOutput, Object outputObj)throws CatalogException {
		String fullPathDirToZip="";
		// jobId stays null for direct calls, so every later jobSetting.isBatchJob(jobId) check in
		// this method is made with null on that path.
		Long jobId = null;

		
		this.logger.log(Level.INFO, "Enter");
	
		StringBuffer outputBuf = null;
		List outputList = null;
		if(outputObj instanceof StringBuffer){
			//this is used for online services in which output directly return to users without storing in a file.
			outputBuf = (StringBuffer)outputObj;
		}else if(outputObj instanceof List){
			//this is used for when java direct call to file output to return the item ID list. 
			outputList = (List)outputObj;
		}
				
		HashSet<Long> publicationDeatilItemIdSet = null;
		// The setting publish.detail.log equal to "yes" (any case) creates an item ID set that the
		// publishers receive. When the set exists and a publication record was stored,
		// postPublishData also runs updatePublicationPK.
		String historyLog = env.getConfig("publish.detail.log");
		
		if(historyLog!=null && historyLog.equalsIgnoreCase("yes")){
			publicationDeatilItemIdSet = new HashSet<Long>();
			pubUtil.writeLog(logFileWriter, "Publication item log is on");
		}else{
			pubUtil.writeLog(logFileWriter, "Publication item log is off");
		}
		
		try{
			BpubContext pubContext=null;

			
			
			// A context ID is required, either directly or through an enablePublication element in
			// the specification.
			if(pubSpecObj.getPublicationContextId()!=null){
				pubContext=pubf_.getPubContext(pubSpecObj.getPublicationContextId(), bsession);
			}else{
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.publish.contextId.not.found", null, bsession);
			}

			if(pubContext==null){
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.publish.context.not.found", null, bsession);
			}
			
			// A null type code is normalised to 0, which sends the dispatch below to the final
			// else branch (CatalogPublishIndesignCsv) and the user preference conversion to its
			// include-all branch.
			if(pubContext.getTypeCode()==null){
				pubContext.setTypeCode(new Long(0));
			}
			// At least one repository mapping is required; later on, only the first mapping is
			// used for the link-count check.
			if(pubContext.getBpubContextMapReps()==null || pubContext.getBpubContextMapReps().size()==0){
				throw new Exception("Publication context "+pubContext.getName()+" is not mapped to any repository.");
			}

			pubUtil.writeLog(logFileWriter, "Publication context is "+pubContext.getName()+".  Type is "+(pubContext.getTypeCode()==null?"null":pubContext.getTypeCode())+
					".  Validation level is "+(pubContext.getValidationLevelInd()==null?"null":pubContext.getValidationLevelInd()));

			// A blank callout class is turned into null, so type 13 falls back to the default
			// class and the transmit check in postPublishData treats the context as having no
			// callout.
			if(pubContext.getCustomCalloutClass()!=null && pubContext.getCustomCalloutClass().trim().length()==0){
				pubContext.setCustomCalloutClass(null);
			}
			
			// A pending-as-of date becomes a one-attribute text search config with search type
			// -200 and attribute ID -1 that holds the date; it is stored in the field and passed
			// to every publisher.
			if(pubSpecObj.getPendingAsOfDate()!=null && pubSpecObj.getPendingAsOfDate().length()!=0){

				Set<BtextSearchConfigAttr> searchConfigAttrSet = new HashSet<BtextSearchConfigAttr>();
				
				BtextSearchConfigAttr searchConfigAttr = new BtextSearchConfigAttr();
				searchConfigAttr.setSearchTypeCode(new Long(-200));
				searchConfigAttr.setDefaultValue(pubSpecObj.getPendingAsOfDate());
				searchConfigAttr.setTextSearchConfigAttrId(new Long(-1));
				
				searchConfigAttrSet.add(searchConfigAttr);

				pendingDateTextSearchConfig = new BtextSearchConfig();
				pendingDateTextSearchConfig.setBtextSearchConfigAttrs(searchConfigAttrSet);
			}
	
			// If the specification asks for neither file nor table output, table output is
			// switched on.
			if(!pubSpecObj.isOutputToFile() && !pubSpecObj.isOutputToTable()){
				//at least one
				pubSpecObj.setOutputToTable(true);
			}
			// publishLogHash entry 18 receives the full CSV path (the normalised outputPath
			// followed by, for example, "publish42Spring.csv") and entry 17 the bare base name,
			// each only when the matching output kind is on.
			if(pubSpecObj.isOutputToFile() && publishLogHash!=null){
				publishLogHash.put(new Long(18), FileUtility.getValidPathString(outputPath)+publishFileName+".csv");
			}
			if(pubSpecObj.isOutputToTable() && publishLogHash!=null){
				publishLogHash.put(new Long(17), publishFileName);
			}

			
			// Publishing stops unless the DAM info exists and reports itself valid; its error
			// message is added to the exception text.
			PubDamInfo damInfo = damInfoFacade.getDamInfo(false);	
			if(damInfo==null){
				throw new Exception("DamInfo object is null.");
			}
			if(!damInfo.isValid()){
				throw new Exception("DamInfo object is invalid: "+damInfo.getErrMsg());
			}

			logger.log(Level.INFO, "createImageZip = "+pubSpecObj.isZipImage());

			//create the output directory and the image sub directories
			fullPathDirToZip = FileUtility.getValidPathString(outputPath)+FileUtility.getValidPathString(publishFileName);	
			// Creates the working directory outputPath/publishFileName; its contents are later
			// zipped next to it as publishFileName.zip and then deleted.
			new File(fullPathDirToZip).mkdirs();

			// Only when image contexts are requested: for each requested image type whose DAM
			// entry has an "outputRelativeFilePath", that relative path is created under the
			// working directory, for example <working dir>/img/thumb for a type mapped to
			// "img/thumb".
			if(pubSpecObj.getImageContextHash().size()!=0){
				
				Iterator<String> iter = pubSpecObj.getImageTypeSet().iterator();
				while(iter.hasNext()){
					String imageType = iter.next();
					String imageOutputFilePath=null;
					if(damInfo!=null&&damInfo.getImageTypeHash()!=null&&damInfo.getImageTypeHash().get(imageType)!=null){
						HashMap<String,String> pathHash = damInfo.getImageTypeHash().get(imageType);
						imageOutputFilePath = pathHash.get("outputRelativeFilePath");
					}
					if(imageOutputFilePath!=null&&imageOutputFilePath.length()!=0){
						(new File(fullPathDirToZip+imageOutputFilePath)).mkdirs();
					}
				}
			}


			//get root node
			BmasterRepository rootRepo= pubUtil.getRootRepo(pubContext);
			// Master detail of the context's root repository, which most publishers receive as an
			// argument.
			MasterDetailObject contextRootRepoObj = rf_.getMasterDetail(rootRepo.getRepositoryId(), bsession);
			pubUtil.writeLog(logFileWriter, "Publish data in "+pubUtil.getStagingProductionIndStr(pubSpecObj.getUserRepoTypeInd())+" repositories.");

			// Logs the requested language names joined with ", "; an empty language set logs
			// "default".
			if(pubSpecObj.getLanguageSet()!=null){
				String langStr = null;
				Iterator<Blanguage> iter = pubSpecObj.getLanguageSet().iterator();
				while(iter.hasNext()){
					Blanguage lang = iter.next();
					if(langStr==null){
						langStr = lang.getName();
					}else{
						langStr+=", "+lang.getName();
					}
				}
				pubUtil.writeLog(logFileWriter, "Publish data in language:"+(langStr==null?"default":langStr));
			}

		
			Bpublication publication = null;		
			// Job runs create and store a publication record whose file path points at the zip
			// that zipImageFile writes later; direct calls leave publication null.
			if(pubSpecObj.isJob()){
				publication = new Bpublication();
				publication.setName(publicationName);
				publication.setJobId(publishHistoryVO.getBjob().getJobId());
				publication.setCreatedByLogin(publishHistoryVO.getUserLogin());
				publication.setType(pubContext.getTypeCode());
				publication.setLayoutName(pubContext.getName());
				publication.setHierarchyId(pubSpecObj.getPublicationHierarchyId());

				publication.setFilePath(FileUtility.getValidPathString(outputPath)+publishFileName+".zip");
				
				pubf_.storePublication(publication, bsession);
			}
			List<String> outputImageOrder = new ArrayList<String>(); //this is used in the Indesign publication only.
			PubRepLinkrelNode rootNode=null;
			if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==23){
				//create the templates nodes without real data. 
				rootNode = pubUtil.getRootNodeFromCache(pubContext, pubSpecObj, false, pubSpecObj.getUserRepoTypeInd(), bsession, null);
			}else{
				//create the publication nodes with real data. 
				rootNode = pubUtil.getRootNode(pubContext, damInfo, pubSpecObj, contextRootRepoObj, outputImageOrder, pubSpecObj.getUserRepoTypeInd(), repLinkRelInfoHash, bsession,logFileWriter);			
			}
			
			// The threshold comes from publication.links.threshold.value and defaults to 5; an
			// unparseable value keeps 5. With the default, a first mapping with 6 link relations
			// marks the tree as large, while one with 5 does not.
			int linksCountMax = 5;
			try{
				String linksCountMaxStr = env.getConfig("publication.links.threshold.value","5");	
				linksCountMax = new Long(linksCountMaxStr).intValue();
			}catch(Exception e){}
			
			// Only the first mapping returned by the iterator is inspected for the link count.
			Iterator<BpubContextMapRep> iter = pubContext.getBpubContextMapReps().iterator();
			BpubContextMapRep pubContextMapRep=null;
			if(iter.hasNext()){
				pubContextMapRep = iter.next();
			}
			if(pubContextMapRep.getBpubCmRepLinkrels()!=null && pubContextMapRep.getBpubCmRepLinkrels().size()>linksCountMax){
				pubSpecObj.setLargeNodeTree(true);
			}
			
			// Adds XML attributes to every node before the user preference conversion and the
			// dispatch, both of which read the tree.
			pubUtil.addXmlAttrToAllNode(pubSpecObj, pubContext, rootNode, repLinkRelInfoHash, bsession);

			
			
			
			// Converted user preference. A large tree of type 1 gets none; type 23 includes all
			// attributes only when the export spec's includeCatAttr is non-zero; other codes
			// except 0 and 2 exclude them; codes 0 and 2 include them. A created preference's ID
			// is added to the root node's temporary preference list, and the root node is later
			// passed to removeTempObjects during cleanup.
			BuserPreference convertedUserPref=null;
			if(pubSpecObj.isLargeNodeTree() && pubContext.getTypeCode()!=null && pubContext.getTypeCode()==1){
				//conversion will be done on the fly
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==23){
				//the convertedUserPref is not used by the export template since the node elements are stored directly, not use the common GetItem code to get data.  More consistency is better. 
				//the convertedUserPref is only used by the export catalog to created saved set when the export specification is not available. 
				boolean includeAllAttr = false;
				if(pubSpecObj.getExpSpecObj().getIncludeCatAttr()!=null && pubSpecObj.getExpSpecObj().getIncludeCatAttr().intValue()!=0){
					includeAllAttr=true;
				}
				convertedUserPref = pubUtil.convertExportTemplateToUserPref(rootNode, includeAllAttr, 
						pubContext.getValidationLevelInd(), pubSpecObj.getLanguageSet(), false, false, false, bsession);
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()!=0 && pubContext.getTypeCode()!=2){
				convertedUserPref = pubUtil.convertExportTemplateToUserPref(rootNode, false, pubContext.getValidationLevelInd(), pubSpecObj.getLanguageSet(), false, bsession);
			}else{
				convertedUserPref = pubUtil.convertExportTemplateToUserPref(rootNode, true, pubContext.getValidationLevelInd(), pubSpecObj.getLanguageSet(), false, bsession);
			}
			if(convertedUserPref!=null){
				rootNode.getTempUserPrefIdList().add(convertedUserPref.getUserPreferenceId());
			}
			
			
			
			// Link ID to short-name map collected from the finished tree and stored with the
			// settings for the publishers.
			HashMap<String,String> linkIdToShortNameHash=new HashMap<String,String> ();
			pubUtil.getLinkIdToShortNameHash(rootNode, linkIdToShortNameHash);
			
			PublishJobSettingObj jobSettingObj=null;
			if(pubSpecObj.isJob()){
				jobId = publishHistoryVO.getBjob().getJobId();
				// When pending requests exist, the first key of the returned map is used as the
				// job object set ID; it is stored only if no pending-date search config was built
				// above.
				HashMap<Long, ArrayList<BpendingRequest>> pendingRequestList = jobsFacade.findAnyPendingRequests(jobId, bsession);
				Long jobObjectSetId=null;
				if(pendingRequestList==null || pendingRequestList.size()<=0){
					//no pending request 
				}else{
					//there is pending date request.
					jobObjectSetId=pendingRequestList.keySet().iterator().next();
				}
				// The item update count is cleared before the history record is handed to
				// initJobSetting.
				publishHistoryVO.setNumItemUpdates(null);
				// initJobSetting runs first; the setters below then attach this run's state under
				// the same job ID for the batch and finalize steps.
				jobSetting.initJobSetting(jobId, publishHistoryVO);
				
				jobSetting.setRootNode(jobId, rootNode);
				jobSetting.setPubSpecObj(jobId, pubSpecObj);
				jobSetting.setPubContext(jobId, pubContext);
				jobSetting.setConvertedUserPref(jobId, convertedUserPref);
				jobSetting.setPendingDateTextSearchConfig(jobId, pendingDateTextSearchConfig);
				jobSetting.setPubTotal(jobId, pubTotal);
				jobSetting.setDamInfo(jobId, damInfo);
				jobSetting.setPubOutput(jobId, pubOutput);
				jobSetting.setLogFileWriter(jobId, logFileWriter);
				jobSetting.setCsvLogWriter(jobId, recordCsvLogWriter);
				jobSetting.setPublication(jobId, publication);
				jobSetting.setOutputImageOrder(jobId, outputImageOrder);
				jobSetting.setRepLinkRelInfoHash(jobId, repLinkRelInfoHash);
				jobSetting.setPublicationDeatilItemIdSet(jobId, publicationDeatilItemIdSet);
				jobSetting.setLinkIdToShortNameHash(jobId, linkIdToShortNameHash);
				if(pendingDateTextSearchConfig==null){
					jobSetting.setPendingRequestJobObjSetId(jobId, jobObjectSetId);
				}else{
					jobSetting.setPendingRequestJobObjSetId(jobId, null);	
				}
				//publication source: 1 input file, 3 hierarchy, 2 saved set
				if(publicationInputFQName!=null && publicationInputFQName.length()!=0){
					jobSetting.setPubSource(jobId, 1);
				}else if(pubSpecObj.getPublicationHierarchyId()!=null){
					jobSetting.setPubSource(jobId, 3);
				}else{
					jobSetting.setPubSource(jobId, 2);
				}
				// The stored settings object is read back so that the publisher works on the same
				// object that the batch and finalize steps will see.
				jobSettingObj = jobSetting.getPublishJobSetting(jobId);
			}else{
				// For direct calls, a new PubOutput replaces the one passed in. It carries the
				// output buffer and, when an export spec exists, its queue name and correlation
				// ID. Nothing is stored in jobSetting, so no batch or finalize step can see this
				// run.
				pubOutput = new PubOutput();
				pubOutput.setOutputBuf(outputBuf);
				if(pubSpecObj.getExpSpecObj()!=null){
					pubOutput.setQueueName(pubSpecObj.getExpSpecObj().getQueueName());
					pubOutput.setCorrelationId(pubSpecObj.getExpSpecObj().getCorrelationId());
				}
				jobSettingObj = new PublishJobSettingObj();
				jobSettingObj.setPubSpecObj(pubSpecObj);

				jobSettingObj.setRootNode(rootNode);
				jobSettingObj.setPubSpecObj(pubSpecObj);
				jobSettingObj.setPubContext(pubContext);
				jobSettingObj.setConvertedUserPref(convertedUserPref);
				jobSettingObj.setPendingDateTextSearchConfig(pendingDateTextSearchConfig);
				jobSettingObj.setPubTotal(pubTotal);
				jobSettingObj.setDamInfo(damInfo);
				jobSettingObj.setPubOutput(pubOutput);
				jobSettingObj.setLogFileWriter(logFileWriter);
				jobSettingObj.setCsvLogWriter(recordCsvLogWriter);
				jobSettingObj.setPublication(publication);
				jobSettingObj.setOutputImageOrder(outputImageOrder);
				jobSettingObj.setRepLinkRelInfoHash(repLinkRelInfoHash);
				jobSettingObj.setPublicationDeatilItemIdSet(publicationDeatilItemIdSet);
				jobSettingObj.setLinkIdToShortNameHash(linkIdToShortNameHash);			
			}
			
			//main publish work is done in one of the CatalogPublish classes below.
			
			if(pubContext.getBpubContextGroup()!=null && pubContext.getBpubContextGroup().getGroupType()!=null && pubContext.getBpubContextGroup().getGroupType()==2){
				// This branch gets repLinkRelInfoHash instead of the settings object and does not
				// replace pubOutput, so post-processing sees the object prepared above.
				CatalogPublishSynd publishSynd = new CatalogPublishSynd(logFileWriter, recordCsvLogWriter, bsession);
				rootNode = publishSynd.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, repLinkRelInfoHash);
				jobAborted = publishSynd.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==1){
				CatalogPublishXml publishXml = new CatalogPublishXml(logFileWriter, bsession);
				rootNode = publishXml.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, jobSettingObj);
				pubOutput = publishXml.getPubOutput();
				jobAborted = publishXml.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==23){
				// Type 23 uses the JSON exchange publisher when the spec's exchange format equals
				// "json" in any case, and the XML exchange publisher otherwise. The JSON branch
				// reads its output from the settings object instead of the publisher.
				if(pubSpecObj.getExchagneFormate()!=null&&pubSpecObj.getExchagneFormate().equalsIgnoreCase("json")){
					CatalogPublishJsonExchange publishExchange = new CatalogPublishJsonExchange(logFileWriter, bsession);
					rootNode = publishExchange.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
							publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, jobSettingObj);
					pubOutput = jobSettingObj.getPubOutput();
					
					//if outputList is not null, the caller wants the list of published item IDs back.
					if(outputList!=null && pubOutput.getItemIdList()!=null){
						outputList.addAll(pubOutput.getItemIdList());
					}
					jobAborted = publishExchange.isJobAborted();
				}else{
					
					CatalogPublishXmlExchange publishExchange = new CatalogPublishXmlExchange(logFileWriter, bsession);
					rootNode = publishExchange.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
							publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, jobSettingObj);
					pubOutput = publishExchange.getPubOutput();
					jobAborted = publishExchange.isJobAborted();
				}
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==22){
				CatalogPublishJson publishJson = new CatalogPublishJson(logFileWriter, bsession);
				rootNode = publishJson.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, jobSettingObj);
				pubOutput = publishJson.getPubOutput();
				jobAborted = publishJson.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==11){
				// Codes 11 and 12 pass an extra null argument and no settings object; the batch
				// and finalize methods do nothing for these codes, so they publish entirely within
				// this call.
				CatalogPublishXmlDemandWare publishXml = new CatalogPublishXmlDemandWare(logFileWriter, bsession);
				rootNode = publishXml.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, null, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, null);
				pubOutput = publishXml.getPubOutput();
				jobAborted = publishXml.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==12){
				CatalogPublishXmlDigitalRiver publishXml = new CatalogPublishXmlDigitalRiver(logFileWriter, bsession);
				rootNode = publishXml.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, null, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, null);
				pubOutput = publishXml.getPubOutput();
				jobAborted = publishXml.isJobAborted();

			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==13){
				// Same reflective loading as in publishMultiThreadBatch, with the chosen class
				// name also written to the job log.
				String calloutClass = pubContext.getCustomCalloutClass();
				if(calloutClass==null || calloutClass.length()==0){
					calloutClass = "com.mitevan.epim.shared.catalog.CatalogPublishXmlCustom";
					
				}
				pubUtil.writeLog(logFileWriter, "Publish Data using custom callout "+calloutClass);
				CustomCatalogPublishXMLInterface customAction=null;
				try{
					Class<?> customClass = Class.forName (calloutClass);
			    	Object customClassObj = customClass.newInstance();
			    	customAction = (CustomCatalogPublishXMLInterface)customClassObj;
				}catch(Exception ex){
					pubUtil.writeLog(logFileWriter, "Error loading custom callout "+calloutClass);
					pubUtil.writeLog(logFileWriter, ex.toString());
					throw new Exception("Custom processing class "+pubContext.getCustomCalloutClass()+" not found.");
				}
				if(customAction!=null){
					try{
						customAction.initialize(logFileWriter, bsession);
						rootNode = customAction.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
								publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf);
						pubOutput = customAction.getPubOutput();
						jobAborted = customAction.isJobAborted();
					}catch(Exception ex){
						throw new Exception("customAction.processPublishedData failed:"+ex.getMessage());
					}
				}
			}else if((pubContext.getTypeCode()!=null && pubContext.getTypeCode()==3) || pubContext.getTypeCode()==4 || pubContext.getTypeCode()==5){
				// For codes 3 to 5, setting publish.csv to "old" (any case) skips publishing
				// entirely; any other value, including an unset one, uses
				// CatalogPublishStandardCsv, which does not replace pubOutput.
				String csvType=env.getConfig("publish.csv");
				if(!"old".equalsIgnoreCase(csvType)){
					CatalogPublishStandardCsv publishSplitCsv = new CatalogPublishStandardCsv(logFileWriter, recordCsvLogWriter, bsession);
					rootNode = publishSplitCsv.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf);
					jobAborted = publishSplitCsv.isJobAborted();
				}
			}else{
				// Its PubOutput supplies the data file path that runIndesignScript sends to the
				// server when the specification names a script.
				CatalogPublishIndesignCsv publishIndesignCsv = new CatalogPublishIndesignCsv(logFileWriter, recordCsvLogWriter, bsession);
				rootNode = publishIndesignCsv.publishData(pubContext, contextRootRepoObj, pendingDateTextSearchConfig, publication, publicationInputFQName, pubSpecObj, damInfo, 
						publishFileName, fullPathDirToZip, publicationDeatilItemIdSet, pubSpecObj.getUserRepoTypeInd(), publishHistoryVO, pubTotal, outputBuf, repLinkRelInfoHash);
				pubOutput = publishIndesignCsv.getPubOutput();
				jobAborted = publishIndesignCsv.isJobAborted();
			}

			// For a batch job, this method finalizes only when no items were found; otherwise
			// finalizeMultiThread has to be called once the batches finish. Non-batch jobs and
			// direct calls are post-processed immediately.
			if(pubSpecObj.isJob() && jobSetting.isBatchJob(jobId)){
				if(pubTotal.getItemTotal()==0 || (!pubSpecObj.isJob() || !jobSetting.isBatchJob(jobId))){
					finalizeMultiThread(jobId);	
				}
			}else{
				postPublishData(rootNode, pubContext, pubSpecObj, fullPathDirToZip, publication, publishFileName, pubTotal, pubOutput, publicationDeatilItemIdSet, damInfo);	
			}
			
		}catch(CatalogException ce){
			// A CatalogException passes through unchanged; any other exception has its stack trace
			// written to the job log and is wrapped with the generic publish error key.
			this.logger.severe(env.getMessageByLocale("catalog.publish.failed", bsession)+":"+ce.getMessage());
			
			throw ce;
		}catch(Exception ex){
			this.logger.severe(env.getMessageByLocale("catalog.publish.failed", bsession), ex);
			pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.failed", bsession)+"  EXCEPTION: "+EPIMUtility.getStackTrace(ex));
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, ex, bsession);
			
		}finally{

			try{
				// Cleanup here applies only to non-template, non-batch jobs; batch jobs are
				// cleaned up in finalizeMultiThread. Cleanup errors are only logged, so they
				// cannot replace an exception already in flight.
				if(!pubSpecObj.isOutputTemplate() && pubSpecObj.isJob() && !jobSetting.isBatchJob(jobId)){
				
					cleanupPublishData(this.publishHistoryVO.getBjob().getJobId(), fullPathDirToZip);
				}
			}catch(Exception ex){
				this.logger.severe("cleanupPublishData", ex);
			}
		}

	}

	/**
	 * Reads the job state from jobSetting rather than from its caller, so it only works for jobs
	 * stored there. With zero items, the job is marked completed with zero counts, its status set
	 * to done with no next execution, and the job and history are stored together. Otherwise the
	 * history status is updated with the item and processed totals. It then deletes the working
	 * directory and removes temporary saved sets and objects.
	 */
	private void cleanupPublishData(Long jobId, String fullPathDirToZip) throws Exception{
		PubRepLinkrelNode rootNode= jobSetting.getRootNode(jobId);		
		PubSpecObj pubSpecObj= jobSetting.getPubSpecObj(jobId);
		PubTotal pubTotal= jobSetting.getPubTotal(jobId);
		PubOutput pubOutput= jobSetting.getPubOutput(jobId);	
		// A null directory falls back to the path recorded on the job's PubOutput.
		if(fullPathDirToZip==null){
			fullPathDirToZip = pubOutput.getFullPathDirToZip();
		}
	
		if(publishHistoryVO!=null && pubTotal.getItemTotal()==0){
			
			publishHistoryVO.setStatus(EPIMConstants.PUBLISH_OUTPUT_JOB_COMPLETED);
			publishHistoryVO.setTotalItems(new Long(0));
			publishHistoryVO.setProcessingCount(new Long(0));
			
			Bjob job = publishHistoryVO.getBjob();
			job.setStatus(new Long(EPIMConstants.JOB_STATUS_DONE));
			job.setNextExecutionTime(null);
			
			job=jobsFacade.storeJobAndJobHistory(job, publishHistoryVO, bsession);
		}else{
			pubUtil.updatePublishHistoryStatus(publishHistoryVO, new Long(pubTotal.getItemTotal()), new Long(pubTotal.getProcesCount()), bsession);		
		}
					
		
		//need to remove the file and directory 
		try{
			// Only the working directory is deleted; the zip was written beside it as
			// outputPath/<base name>.zip, so it survives. A delete failure throws before the
			// temporary saved sets and objects are removed.
			FileUtility.deleteFile(fullPathDirToZip);
		}catch(Exception e){
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish", vargs, e, bsession);
		}

		if(pubSpecObj!=null){
			pubUtil.removeTempSavedSet(pubSpecObj.getTempSavedSetIdSet(), bsession, logFileWriter);
		}
		if(rootNode!=null){
			pubUtil.removeTempObjects(rootNode, bsession, logFileWriter);
		}		

	}
	/**
	 * Finishing steps in order: abort recheck, then for jobs the custom post-publish callout, the
	 * InDesign script, the zip and the publication key copy; then transmission when configured,
	 * completion notification and the workflow hand-off; finally the error count line. Direct
	 * calls (isJob false) get only the abort recheck and the error count line.
	 */
	private void postPublishData(PubRepLinkrelNode rootNode,  BpubContext pubContext, PubSpecObj pubSpecObj, 
			String fullPathDirToZip, Bpublication publication, String publishFileName, PubTotal pubTotal, PubOutput pubOutput, HashSet<Long> publicationDeatilItemIdSet, PubDamInfo damInfo) throws Exception{
		// Abort is checked again because it can be requested while the publisher is running.
		jobAborted=pubUtil.jobAborted(this.publishHistoryVO, logFileWriter, jobAborted, bsession);
		if(!jobAborted && pubSpecObj.isJob()){
			// The callout gets the working directory before it is zipped, while its contents can
			// still change.
			pubUtil.doCustomPostPublishCallout(pubSpecObj, pubContext, fullPathDirToZip, publishFileName, logFileWriter);

			//add the pdf file to indesign publication output
			if(pubSpecObj.getScriptFile()!=null){
				// The PDF is written into the working directory, so it ends up inside the zip
				// built on the next step.
				runIndesignScript(pubSpecObj.getScriptFile(), fullPathDirToZip, publishFileName, pubOutput);
			}
			
			//build the zip file for the output
			zipImageFile(fullPathDirToZip, publishFileName, pubTotal);
			
			// Primary keys are copied into the publication detail rows only when item detail
			// logging is on and a publication record exists.
			if(publicationDeatilItemIdSet!=null && publication!=null){
				updatePublicationPK(publication.getPublicationId());
			}
		}
		// Transmission needs a transmit indicator greater than 0, at least one item and no item
		// errors. Exceptions are swallowed, so a transmission problem never fails the job; only
		// the fail message may appear in the log.
		if(!jobAborted && pubSpecObj.isJob() && publishHistoryVO!=null && publishHistoryVO.getBjob()!=null&&
				(publishHistoryVO.getBjob().getTransmitFileInd()!=null && publishHistoryVO.getBjob().getTransmitFileInd()>0)){
			try{
				if(pubTotal.getItemTotal()>0 && pubTotal.getErrCount()==0){
					boolean isWebDavDemandware = false;
					// WebDAV split mode is always on for type 11. For type 13 it is on when the
					// callout class equals some pubContext.custom.xml.<name>.classpath from the
					// comma-separated class list and that entry's transmit.webdav.split is "1":
					// with list "a,b", where b's classpath matches and its split setting is "1",
					// the result is true.
					if(pubContext!=null && pubContext.getTypeCode()!=null){
						if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==11){
							isWebDavDemandware = true;
						}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==13 && pubContext.getCustomCalloutClass()!=null){
							String cpList = env.getConfig("pubContext.custom.xml.class.list", "");
							StringTokenizer st = new StringTokenizer(cpList, ",", false);
							while(st.hasMoreTokens()){ 
								String className = st.nextToken();
								String classPath = env.getConfig("pubContext.custom.xml."+className+".classpath", "");
								if(pubContext.getCustomCalloutClass().equals(classPath)){
									String s = env.getConfig("pubContext.custom.xml."+className+".transmit.webdav.split", "0");
									if(s!=null && s.equals("1")){
										isWebDavDemandware=true;
										break;
									}
								}
							}							
						}
					}
					// A null message from transmitExportFile means success; any other value is
					// written to the log as the failure reason.
					String msg = TransmissionOptionFacade.getInstance().transmitExportFile(FileUtility.getValidPathString(outputPath), publishFileName+".zip", isWebDavDemandware, publishHistoryVO.getBjob().getTransmitFileInd(), bsession);
					if(msg==null){
						pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.export.transmitted.sucess", bsession));
					}else{
						pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.export.transmitted.fail", bsession)+" "+msg);
					}
				}else{
					pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.export.transmitted.fail", bsession)+": export file did not create sucesfully or did not have any data.");	
				}
			}catch(Exception e){				
			}	
		}
		if(!jobAborted && pubSpecObj.isJob()){
			//in case an exception happenes.
			try{
				// Notification errors are printed to standard error only, so the job result does
				// not depend on them.
				pubUtil.doJobCompleteNotification(fullPathDirToZip, publishFileName, pubSpecObj, pubContext, this.publishHistoryVO, pubTotal, logFileWriter);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
					
		if(pubSpecObj.isJob()){
			// The workflow hand-off runs for every job, including aborted ones, and its errors are
			// printed but not rethrown.
			String fileName = publishFileName+".zip";
			pubUtil.writeLog(logFileWriter, "Sending publication file "+fileName+" to Workflow (if it is configured).");
			try{
				pubf_.sendPublishToWorkFlow(rootNode.getLinkedRepo().getMasterRepository().getMasterRepositoryId(), publication.getName(), 
						pubContext, pubSpecObj, damInfo, fileName, bsession);	
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		if(pubTotal.getErrCount()!=0 ){			
			pubUtil.writeLog(logFileWriter, pubTotal.getErrCount()+" item(s) has error.");
		}
	}

	
	/**
	 * Parses the XML specification. A non-empty string whose root is not publicationSpecification
	 * gives an empty spec object with only the null-value flag set. Child elements are read in
	 * document order: single values are overwritten by later elements, and lists and sets
	 * accumulate. Unknown elements are ignored. An ID that does not parse raises an "Invalde ..."
	 * exception only when its text is non-empty; an empty ID just leaves the field null.
	 */
	private PubSpecObj getPubSpecObj(String publishSpec)throws Exception{
		PubSpecObj pubSpecObj = new PubSpecObj();
		
		if(publishSpec==null || publishSpec.length()==0){
			return null;
		}
		
		
		// Configuration sets the default; an outputNullAttrValue element overrides it only with
		// "yes" or "no".
		String outputNull = env.getConfig("publish.output.null.value.tag");
		if("yes".equalsIgnoreCase(outputNull)){
			pubSpecObj.setOutputNullAttrValue(true);
		}else{
			pubSpecObj.setOutputNullAttrValue(false);
		}
		
		// The parser will neither resolve external entities nor fetch an external DTD named in the
		// specification.
		SAXBuilder specSaxBuilder = new SAXBuilder();
		specSaxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		specSaxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		specSaxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader specReader = new StringReader(publishSpec);
		Document specDocument = specSaxBuilder.build(specReader);
		Element specRoot = specDocument.getRootElement();
		
		if(!"publicationSpecification".equals(specRoot.getName())) {
			return pubSpecObj;
		}
		
		List<Element> children = specRoot.getChildren();	
		Iterator<Element> iterator = children.iterator();
		
		
		
		while(iterator.hasNext()) {
			Element child = iterator.next();
			// "Production" in any case maps the repository type to 2; any other value or a missing
			// attribute maps it to 0.
			if(child.getName().equals("dataType")) {
				String dataTypeStr = child.getAttributeValue("type");
				Long userRepoTypeInd = new Long(0);
				if( dataTypeStr!=null&&  "Production".equalsIgnoreCase(dataTypeStr)){
					userRepoTypeInd=new Long(2);
				}else{
					userRepoTypeInd=new Long(0);
				}
				pubSpecObj.setUserRepoTypeInd(userRepoTypeInd);
			}else if(child.getName().equals("savedSetType")) {
				pubSpecObj.setSavedSetType(child.getAttributeValue("type"));
			}else if(child.getName().equals("publicationContext")){
				String idStr = child.getAttributeValue("publicationContextId").trim();
				try{
					pubSpecObj.setPublicationContextId(Long.valueOf(idStr));	
				}catch(Exception e){
					pubSpecObj.setPublicationContextId(null);
					if(idStr!=null && idStr.length()!=0){
						throw new Exception("Invalde context Id "+idStr);
					}
				}
			}else if(child.getName().equals("enablePublication")){
				// The enablePublication record's export template ID becomes the context ID, so it
				// overrides a publicationContext element that came earlier, and a later
				// publicationContext element overrides it in turn.
				String idStr = child.getAttributeValue("Id").trim();
				try{
					pubSpecObj.setEnablePubId(Long.valueOf(idStr));	
					BenablePub enablePub = pubf_.getEnablePub(pubSpecObj.getEnablePubId(), bsession);
					pubSpecObj.setPublicationContextId(enablePub.getExportTemplateId());
					if(enablePub==null)throw new Exception("Invalde enable publication Id "+idStr);
				}catch(Exception e){
					pubSpecObj.setEnablePubId(null);
					if(idStr!=null && idStr.length()!=0){
						throw new Exception("Invalde enable publication Id "+idStr);
					}
				}
			}else if(child.getName().equals("itemRepoId")){
				String valueStr = child.getText();
				try{
					if(valueStr!=null && valueStr.length()!=0){
						pubSpecObj.setItemRepoId(Long.valueOf(valueStr));	
					}
				}catch(Exception e){
					pubSpecObj.setPublicationContextId(null);
					if(valueStr!=null && valueStr.length()!=0){
						throw new Exception("Invalde item repository Id "+valueStr);
					}
				}
			}else if(child.getName().equals("pendingValuesAsOfDate")){
				// The text is tried as "yyyy-MM-dd HH:mm:ss" first and then as "MM/dd/yyyy
				// hh:mm:ss aa". Empty text sets the pending date to null without an error, and a
				// parsed date is reformatted by DateUtility.convertToInputDateFormat.
				String dateStr = child.getText();
				Date dt = null;
				
				String pendingAsOfDate = null;
				
				try{
					SimpleDateFormat formatDateTime = 
				        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					dt = formatDateTime.parse(dateStr);
				}catch(Exception e){
					try{
						SimpleDateFormat formatDateTime = 
					        new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
						dt = formatDateTime.parse(dateStr);
					}catch(Exception e1){
						if(dateStr!=null && dateStr.length()!=0){
							throw new Exception("Invalde pending date "+dateStr);
						}
					}
				}
				if(dt!=null){
					pendingAsOfDate = DateUtility.convertToInputDateFormat(dt);
				}
				pubSpecObj.setPendingAsOfDate(pendingAsOfDate);
			}else if(child.getName().equals("outputNullAttrValue")){
				String valueStr = child.getText();			
				if("yes".equalsIgnoreCase(valueStr)){
					pubSpecObj.setOutputNullAttrValue(true);
				}else if("no".equalsIgnoreCase(valueStr)){
					pubSpecObj.setOutputNullAttrValue(false);
				}
			}else if(child.getName().equals("scriptFile")){
				String valueStr = child.getText();
				if(valueStr!=null&&valueStr.trim().length()!=0){
					pubSpecObj.setScriptFile(valueStr);
				}else{
					pubSpecObj.setScriptFile(null);	
				}
			}else if(child.getName().equals("outputNullExtendedValue")){
				String valueStr = child.getText();		
				if("yes".equalsIgnoreCase(valueStr)){
					pubSpecObj.setOutputNullExtendedValue(true);
				}else{
					pubSpecObj.setOutputNullExtendedValue(false);
				}
			}else if(child.getName().equals("allItemsInd")){
				String valueStr = child.getText();		
				if("yes".equalsIgnoreCase(valueStr)){
					pubSpecObj.setAllItems(true);
				}else{
					pubSpecObj.setAllItems(false);
				}	
			}else if(child.getName().equals("outputEncoding")){
				String valueStr = child.getText();		
				pubSpecObj.setOutputEncoding(valueStr);
			}else if(child.getName().equals("image")) {	
				List<?> imageChildren = child.getChildren();
				Iterator<?> imageIter = imageChildren.iterator();
				while(imageIter.hasNext()){
					Element imageChild = (Element)imageIter.next();
					if(imageChild.getName().equals("context")) {
						String imageContext = imageChild.getAttributeValue("name");
						if(imageContext!=null){
							pubSpecObj.getImageContextHash().put(imageContext, imageContext);
						}
					}else	if(imageChild.getName().equals("type")) {
						String imageType = imageChild.getAttributeValue("name");
						if(imageType!=null){
							pubSpecObj.getImageTypeSet().add(imageType);
						}
					}else	if(imageChild.getName().equals("createImageZip")) {
						String valueStr = imageChild.getValue();
						if("yes".equalsIgnoreCase(valueStr)){
							pubSpecObj.setZipImage(true);
						}
					}else	if(imageChild.getName().equals("inLowerLevel")) {
						String valueStr = imageChild.getValue();
						if("yes".equalsIgnoreCase(valueStr)){
							pubSpecObj.setImageInLowerLevel(true);
						}
					}
				}
			}else if(child.getName().equals("output")){
				List<?> outputChildren = child.getChildren();
				Iterator<?> outputIter = outputChildren.iterator();
				while(outputIter.hasNext()){
					Element outputChild = (Element)outputIter.next();
					if(outputChild.getName().equals("toFile")) {
						String outputStr = outputChild.getValue();
						if("yes".equalsIgnoreCase(outputStr)){
							pubSpecObj.setOutputToFile(true);
						}
					}else	if(outputChild.getName().equals("toTable")) {
						String outputStr = outputChild.getValue();
						if("yes".equalsIgnoreCase(outputStr)){
							pubSpecObj.setOutputToTable(true);
						}
					}
				}
			}else if(child.getName().equals("savedSet")) {
				// Saved set IDs are kept in document order; those marked temp="true" (any case)
				// are also recorded for deletion in cleanupPublishData. A blank Id is skipped.
				String idStr = child.getAttributeValue("Id");
				if(idStr!=null && idStr.trim().length()!=0){
					try{
						Long savedSetId=Long.valueOf(idStr);
						pubSpecObj.getSavedSetIdList().add(savedSetId);
						String tempStr = child.getAttributeValue("temp");
						if("true".equalsIgnoreCase(tempStr)){
							pubSpecObj.getTempSavedSetIdSet().add(savedSetId);
						}
					}catch(Exception e){
						if (idStr != null && idStr.length() != 0)
							throw new Exception("Invalde savedset Id "+idStr);
					}
				}
			}else if(child.getName().equals("language")) {
				// The numeric Id takes precedence; without one, the language is looked up by its
				// ext attribute. Languages that are not found are logged and skipped rather than
				// failing the parse.
				String idStr = child.getAttributeValue("Id");	
				Long id = null;
				if(idStr==null||idStr.trim().length()==0){
					idStr = child.getAttributeValue("ext");
					if(idStr==null || idStr.trim().length()==0){
						continue;
					}else{
						try{
							Blanguage lang = af_.getLanguageByExtension(idStr, bsession);
							if(lang!=null){
								pubSpecObj.getLanguageSet().add(lang);	
							}else{
								pubUtil.writeLog(logFileWriter, "Language not found for ext "+idStr);
							}
						}catch(Exception e){
							if(idStr!=null && idStr.length()!=0){
								throw new Exception("Invalde language Id "+idStr);	
							}
						}
					}
					// Ends this element so the numeric Id parse below is not attempted when only
					// ext was given.
					continue;
				}
				try{
					id=Long.valueOf(idStr);
					Blanguage lang = af_.getLanguage(id, bsession);
					if(lang!=null){
						pubSpecObj.getLanguageSet().add(lang);		
					}else{
						pubUtil.writeLog(logFileWriter, "Language not found for id "+id);
					}
				}catch(Exception e){
					if(idStr!=null&&idStr.length()!=0){
						throw new Exception("Invalde language Id "+idStr);
					}
				}
			}else if(child.getName().equals("printHierarchy")){
				// The hierarchy ID is read first; each formatAttrId child must resolve through
				// FmtAttrManager or the parse fails, and the last one that resolves is kept.
				String idStr = child.getAttributeValue("Id");
				try{
					pubSpecObj.setPrintHierarchyId(Long.valueOf(idStr));	
				}catch(Exception e){
					pubSpecObj.setPrintHierarchyId(null);
					if(idStr!=null && idStr.length()!=0){
						throw new Exception("Invalde printing hierarchy Id "+idStr);
					}
				}
				List<?> printChildren = child.getChildren();
				Iterator<?> printIter = printChildren.iterator();
				while(printIter.hasNext()){
					Element printChild = (Element)printIter.next();
					if(printChild.getName().equals("formatAttrId")) {
						idStr = printChild.getValue().trim();
						try{
							Long id=Long.valueOf(idStr);
							
							BformatAttr fa = fmtAttrManager.getFormatAttrObj(id);
							if(fa==null){
								throw new Exception("Printing hierarchy format attribute "+idStr+" not found.");
							}
							
							pubSpecObj.setPrintHierarchyFmtAttr(fa);							
						}catch(Exception e){
							pubSpecObj.setPrintHierarchyFmtAttr(null);
							if(idStr!=null && idStr.length()!=0){
								throw new Exception("Invalde format attribute id "+idStr+" in printing hierarchy.");
							}
						}
					}
				}
			}else if(child.getName().equals("publicationHierarchy")){
				// startNode is optional; a blank value is stored as null.
				String idStr = child.getAttributeValue("Id").trim();
				try{
					pubSpecObj.setPublicationHierarchyId(Long.valueOf(idStr));	
				}catch(Exception e){
					pubSpecObj.setPublicationHierarchyId(null);
					if(idStr!=null && idStr.length()!=0){
						throw new Exception("Invalde hierarchy Id "+idStr);
					}
				}
				//this can be null
				String startNode = child.getAttributeValue("startNode");
				if(startNode!=null){
					startNode = startNode.trim();
					if(startNode.length()==0){
						startNode=null;
					}
				}
				
				pubSpecObj.setPublicationHierarchyStartNode(startNode);
			}else if(child.getName().equals("xlsxWithFormatInd")) {
				// Only the exact text "1" sets the indicator; any other text leaves it unchanged.
				String indStr = child.getText();						
				if(indStr!=null && indStr.equals("1")){
					pubSpecObj.setXlsxWithFormatInd(1l);
				}
			}else if(child.getName().equals("search")){
				// Search criteria are converted to text search configs and grouped by repository
				// ID in a map created on first use: two configs for repository 7 and one for
				// repository 9 give {7: [a, b], 9: [c]}.
				List<BtextSearchConfig> tscList = EPIMUtility.convertXmlStrToTextSearchConfigList(child, bsession);
				if(tscList==null){
					continue;
				}
				Iterator<BtextSearchConfig> iter = tscList.iterator();
				while(iter.hasNext()){
					BtextSearchConfig tsc=iter.next();
					if(pubSpecObj.getTextSearchConfigListHash()==null){
						pubSpecObj.setTextSearchConfigListHash(new HashMap<>());
					}
					List<BtextSearchConfig> repoTscList = pubSpecObj.getTextSearchConfigListHash().get(tsc.getBmasterRepository().getRepositoryId());
					if(repoTscList==null){
						repoTscList =new ArrayList<BtextSearchConfig>();
						pubSpecObj.getTextSearchConfigListHash().put(tsc.getBmasterRepository().getRepositoryId(), repoTscList);
					}
					repoTscList.add(tsc);
				}
			}
		}


		return pubSpecObj;
	}

	/**
	 * Zips the working directory into outputPath/<base name>.zip and records that file name on the
	 * history record (in memory only). An empty directory path does nothing. When nothing was
	 * processed, the top-level files of the directory are deleted first, leaving only
	 * subdirectories to be zipped. A zip failure becomes a CatalogException with the create.zip
	 * key.
	 */
	private void zipImageFile(String fullPathDirToZip, String publishFileName, PubTotal pubTotal) throws CatalogException{
		if(fullPathDirToZip==null||fullPathDirToZip.length()==0){
			return;
		}
		String fullPathZipFileName = FileUtility.getValidPathString(outputPath)+publishFileName+".zip";
		
		if(pubTotal!=null && pubTotal.getProcesCount()==0){
			//removed the empty files first.
			try{
				File fullPathDirFile = new File(fullPathDirToZip);  
				File files[] = fullPathDirFile.listFiles();
				for(File f:files){
					if (f.isFile()&&f.exists()){ // del a file        
						f.delete();
					}
				}
			}catch(Exception e1){
				e1.printStackTrace();
			}
		}
		
		
		try{
			ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);		
		}catch(Exception e){
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish.create.zip", vargs, e, bsession);
		}
		publishHistoryVO.setFilename(publishFileName+".zip");
	}

	
	/**
	 * Returns a writer for the history record's log file under logPath, or null when no log file
	 * name is set. The file is opened in the given append mode using PubUtil.defaultLogEncoding;
	 * an unsupported encoding is only logged and yields null. As a side effect, it also creates
	 * recordCsvLogWriter for the record CSV, which is not returned.
	 */
	protected PrintWriter createLogWriter(boolean append) throws CatalogException {
	    this.logger.log(Level.INFO, "Enter");
		PrintWriter logWriter = null;
		if(publishHistoryVO==null||publishHistoryVO.getLogfile()==null||publishHistoryVO.getLogfile().length()<=0){
			//log file is optional
		}else{
			String logFileFullPath = FileUtility.getValidPathString(logPath)+publishHistoryVO.getLogfile();
			logger.log(Level.INFO, "LogFile path:"+logFileFullPath);
			try {
				FileOutputStream out = new FileOutputStream(logFileFullPath,append);
				// Auto-flush is on, so every println reaches the file at once and the log stays
				// readable while the job is running.
				logWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out,PubUtil.defaultLogEncoding)), true);
	        } catch (UnsupportedEncodingException e) {
	            this.logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), PubUtil.defaultLogEncoding));	       
	        	
	        } catch (IOException ioe) {
				Object[] vargs = {logFileFullPath};
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);	
			}

			
			// The record log sits next to the text log, with ".log" replaced by "_log.csv":
			// "publish42Spring.log" gives "publish42Spring_log.csv". Its nine-column header row is
			// written straight away.
			String recordLogFileFullPath=logFileFullPath.substring(0,logFileFullPath.length()-4)+"_log.csv";
			try {
				if(logFileFullPath!=null&&logFileFullPath.length()>4){
					recordCsvLogWriter=new CsvWriter(recordLogFileFullPath);
					List<String> outputColumnList = new ArrayList<String>();
					outputColumnList.add("Saved Set Name");
					outputColumnList.add("Repository");
					outputColumnList.add("Item Id");
					outputColumnList.add("Primary Keys");
					outputColumnList.add("Primar Key for Parent(root first)");
					outputColumnList.add("Taxonomy Node");
					outputColumnList.add("Hierarchy Node");
					outputColumnList.add("Is included in Output");
					outputColumnList.add("Error Details");
					String[] outputArray = new String[outputColumnList.size()];
				    outputColumnList.toArray(outputArray);

					recordCsvLogWriter.writeRecord(outputArray);
				}
			}catch (IOException ioe) {
				Object[] vargs = {recordLogFileFullPath};
				throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);	 
			}
			
		}
		logger.log(Level.INFO, "Exit");
		return logWriter;
	}

	

	/**
	 * Closes both log writers but leaves the fields set; synchronized so it cannot interleave with
	 * other synchronized writes on this instance.
	 */
	protected synchronized void closeLog(){
		if(logFileWriter!=null){
			logFileWriter.close();
		}
		if (recordCsvLogWriter!=null){
			recordCsvLogWriter.close();
		}	
	}
	
	/**
	 * Prints the text without a line break; a null writer is ignored.
	 */
	protected synchronized void writePublishFile(String msg, PrintWriter publishFileWriter){
		if(publishFileWriter!=null){
			publishFileWriter.print(msg);	
		}
	}
	
	/**
	 * Stores the history record only when it already has an ID, and replaces the field with the
	 * stored copy that the facade returns.
	 */
	protected void updatePublishStatus()throws CatalogException{
		try{
			if(this.publishHistoryVO!=null && publishHistoryVO.getJobHistoryId()!=null){
		    this.publishHistoryVO=historyFacade.storeJobHistory(publishHistoryVO, bsession);
			}
		}catch(CatalogException ex){
			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.publish.updatePublishHistoryStatus", vargs, ex, bsession);
		}
	}

	
	/**
	 * The formula helpers delegate to PubUtil with this engine's link relation map, so their
	 * results depend on which constructor built the engine.
	 */
	public ArrayList<String> getValueForFormula(String formula, HashMap<String,String> eleValueHash) throws Exception{
		return pubUtil.previewFormula(formula, eleValueHash, repLinkRelInfoHash, bsession, null);
	}
	
	public ArrayList<String> getValueForFormula(String formula, HashMap<String,String> eleValueHash, PubSpecObj pubSpecObj) throws Exception{		
		return pubUtil.previewFormula(formula, eleValueHash, repLinkRelInfoHash, bsession, pubSpecObj);
	}
	public HashMap<String, String> getVariableFromFormula(BpubContext pubContext, String formula) throws Exception{
		return pubUtil.getVariableFromFormula(pubContext, formula, repLinkRelInfoHash, null, bsession, null);
	}
	public HashMap<String, String> getVariableFromFormula(BpubContext pubContext, String formula, PubSpecObj pubSpecObj) throws Exception{
		return pubUtil.getVariableFromFormula(pubContext, formula, repLinkRelInfoHash, null, bsession, pubSpecObj);
	}
	
	/**
	 * Copies the five primary-key columns of each repository item into the publication detail rows
	 * of the given publication, then commits explicitly. Closing the statement and calling
	 * closeIfLocal happen in finally, and errors from closeIfLocal are ignored.
	 */
	private static void updatePublicationPK(Long publicationId) throws Exception{
    	CustomDbConnection customConnection=null;
    	PreparedStatement pst=null;
    	customConnection = new CustomDbConnection();
    	Connection conn=customConnection.getConnection();    	
    	if(publicationId==null){
    		return;
		}
		try{
			String qStr ="update pd set pd.pk1=item.pk_col_1, pd.pk2=item.pk_col_2, pd.pk3=item.pk_col_3, pd.pk4=item.pk_col_4, pd.pk5=item.pk_col_5"+
					" from B_PUBLICATION_DETAIL pd, B_MASTER_REPOSITORY_ITEM item where pd.ITEM_ID=ITEM.item_id and pd.PUBLICATION_ID=?";
			
			pst = conn.prepareStatement(qStr);
			pst.setLong(1, publicationId);
			pst.execute();
			conn.commit();


		}catch(Exception ex){
			throw new Exception("UpdatePublicationPK Error: "+ex.getMessage());
		}finally{
			if(pst!=null){
				pst.close(); 
			}
			try{
				if(customConnection!=null)customConnection.closeIfLocal();
			}catch(Exception e){}
		}
	}	
	
	/**
	 * Parses the specification string and delegates; any parse exception is discarded here.
	 */
	public void publishItem(String itemIdStr, String publicationSpec,  StringBuffer outputBuf, Bsession bs) throws CatalogException,Exception{
		
		PubSpecObj pubSpecObj=null;
		try{
			pubSpecObj = getPubSpecObj(publicationSpec);
		}catch(Exception e){}
		publishItem(itemIdStr, pubSpecObj,  outputBuf, bs);
		
	}	
	
	/**
	 * Splits a comma-separated ID string, so "101,102" becomes [101, 102]. Each ID must parse and
	 * must come from the same repository as the first one. A template-output specification may
	 * pass a null or empty string.
	 */
	public void publishItem(String itemIdStr, PubSpecObj pubSpecObj,  StringBuffer outputBuf, Bsession bsession) throws CatalogException,Exception{
		if(pubSpecObj.isOutputTemplate()==false && (itemIdStr==null||itemIdStr.length()==0)){
			throw new Exception("Null item ID ");
		}
		ArrayList<Long> itemIdList = new ArrayList<Long>();
		if(itemIdStr!=null){
			String[] idStr = itemIdStr.split(",");
			
			Long repoId = null;
			for(int i=0;i<idStr.length;i++){
				Long itemId = null;
				try{
					itemId = Long.valueOf(idStr[i]);
				}catch(Exception e){
					throw new Exception("Invalid item ID "+idStr[i]);
				}
				try{
					Long curRepoId = rdf_.getRepoIdFromItemId(itemId);
					if(repoId==null){
						repoId=curRepoId;
					}else if(repoId.intValue()!=curRepoId.intValue()){
						throw new Exception("Items are not from the same repository");
					}
				}catch(Exception e){
					throw new Exception("Repository ID not found on item "+idStr[i]);
				}
				itemIdList.add(itemId);
			}
		}
		
		publishItem(itemIdList, pubSpecObj, outputBuf, bsession);
	}
	
	/**
	 * Marks the spec as a non-job run with the given root item IDs and passes outputBuf to
	 * publishData, so the StringBuffer branch applies. A CatalogException is flattened to a plain
	 * Exception whose message is the error text followed by " Detail: " and the nested cause's
	 * message.
	 */
	public void publishItem(ArrayList<Long> itemIdList, PubSpecObj pubSpecObj,  StringBuffer outputBuf, Bsession bsession) throws CatalogException,Exception{

		if(pubSpecObj==null){
			throw new Exception("Invalid publish specification: "+pubSpecObj);
		}
		if(pubSpecObj.isOutputTemplate()==false && (itemIdList==null||itemIdList.size()==0)){
			throw new Exception("Null item ID ");
		}
		PubTotal pubTotal = new PubTotal();		
		try{
			pubSpecObj.setRootItemIdList(itemIdList);
			pubSpecObj.setJob(false);
			
			PubOutput pubOutput = new PubOutput();
			publishData(null,null,pubSpecObj,null,null, pubTotal, pubOutput, outputBuf);
			return;
		}catch(CatalogException ce){
			String msg = ce.getMessage();
			if(ce.getNestedException()!=null && ce.getNestedException().getMessage()!=null){
				msg+=" Detail: "+ce.getNestedException().getMessage();
			}
			throw new Exception(msg);
		}catch(Exception ex){
			throw ex;
		}

	}

	
	/**
	 * Parses the formula through PubUtil using a throwaway mapping detail and returns its display
	 * string; a blank formula or a failed parse gives null.
	 */
	public String getDisplayFormula(String formula) throws Exception{
		if(formula==null||formula.trim().length()==0){
			return null;
		}
		BpubMappingDetail mappingDetail = new BpubMappingDetail();
		mappingDetail.setElementFormula(formula);
		PubMappingDetailObj pubMappingDetailObj = pubUtil.parseElement(mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);

		if(pubMappingDetailObj==null){
			return null;
		}
		return pubMappingDetailObj.getDisplayStr();
		
	}
	
	//get the full formula with the &quotFName&quot
	public String getFnameFormula(String formula) throws Exception{
		// Same parse as getDisplayFormula, returning the template form instead of the display
		// form.
		if(formula==null||formula.trim().length()==0){
			return null;
		}
		BpubMappingDetail mappingDetail = new BpubMappingDetail();
		mappingDetail.setElementFormula(formula);
		PubMappingDetailObj pubMappingDetailObj = pubUtil.parseElement(mappingDetail, true, false, null, repLinkRelInfoHash, null, bsession);
		if(pubMappingDetailObj==null){
			return null;
		}
		return pubMappingDetailObj.getTemplateWithFname();
	}
	
	
	//Runs the InDesign script of an InDesign publication on the InDesign server to create the pdf output.
	private void runIndesignScript(String scriptFileName, String fullPathDirToZip, String publishFileName, PubOutput pubOutput) throws Exception{
		
		// Returns silently when the script name, working directory, base name or data file path is
		// blank, for example when the publisher produced no data file. The server's error number
		// is only logged; only exceptions are thrown, rewrapped with their message alone.
		if(scriptFileName==null||scriptFileName.trim().length()==0 || fullPathDirToZip ==null || fullPathDirToZip.trim().length()==0 ||
				publishFileName==null || publishFileName.trim().length()==0 ||
				pubOutput==null || pubOutput.getFileNameFullPath()==null || pubOutput.getFileNameFullPath().trim().length()==0){
			return;
		}
	    try{
	        RunScriptParameters runScriptParams = new RunScriptParameters();
	        runScriptParams.setScriptLanguage("javascript");
	        ArrayList<IDSPScriptArg> scriptArgs = new ArrayList<IDSPScriptArg>();
	        
	        // The PDF goes into the working directory, for example <working
	        // dir>/publish42Spring.pdf, and is passed to the script as "destpdffile".
	        String destFileName = FileUtility.getValidPathString(fullPathDirToZip)+publishFileName+".pdf";
	        
	        if(destFileName!=null && destFileName.trim().length()!=0){
		        IDSPScriptArg arg = new IDSPScriptArg("destpdffile",destFileName);
		        scriptArgs.add(arg);
	        }
	        
	        String sourceFileName = pubOutput.getFileNameFullPath();
	        if(sourceFileName!=null && sourceFileName.trim().length()!=0){
	            IDSPScriptArg arg = new IDSPScriptArg("datafile", sourceFileName);
	            scriptArgs.add(arg);
	        }
	        
	        runScriptParams.setScriptArgs(scriptArgs.toArray(new IDSPScriptArg[scriptArgs.size()]));

	        // The script is read from publish.indesign.file.path on this machine and sent to the
	        // server as text.
	        String scriptPath = env.getConfig("publish.indesign.file.path");
	        scriptPath = FileUtility.getValidPathString(scriptPath)+scriptFileName;
	        
	        String inDesignServerURL = env.getConfig("publish.indesign.server.url");
	        if(inDesignServerURL==null || inDesignServerURL.trim().length()==0){
	        	throw new Exception("InDesign server URL not defined.");
	        }
	        inDesignServerURL = "http://"+inDesignServerURL;
	
	        boolean scriptFileOnClient = true;
	        if (scriptFileOnClient)
	            runScriptParams.setScriptText(readScriptContents(scriptPath));
	        else
	            runScriptParams.setScriptFile(scriptPath);
	
	        // Builds an Axis client configuration that uses the Commons HTTP sender for the http
	        // transport, then obtains the service stub for the server URL.
	        BasicClientConfig basicClientConfig = new BasicClientConfig();
	        SimpleChain httpChain = new SimpleChain();
	        CommonsHTTPSender httpSender = new CommonsHTTPSender();
	        httpChain.addHandler(httpSender);
	        basicClientConfig.deployTransport("http", httpChain);
	        Service inDesignService = (Service)new ServiceLocator(basicClientConfig);
	        ServiceStub stub = (ServiceStub)inDesignService.getService(new URL(inDesignServerURL));
	        IntHolder errorNumber = new IntHolder(0);
	        StringHolder errorString = new StringHolder();
	        DataHolder results = new DataHolder();

	        pubUtil.writeLog(logFileWriter, "run script "+scriptPath);
	        stub.runScript(runScriptParams, errorNumber, errorString, results);
	        pubUtil.writeLog(logFileWriter, "done script");
	
	        // A zero error number counts as success, and any returned data is written to the log.
	        if(errorNumber.value==0){
	            pubUtil.writeLog(logFileWriter, "Script success");
	            if (results.value.getData() == null){
	                pubUtil.writeLog(logFileWriter, "Script reported no errors");
	            }else{
	                pubUtil.writeLog(logFileWriter, results.value.getData()+"");
	            }
	        }else{
	            pubUtil.writeLog(logFileWriter, "Error number: "+errorNumber.value);
	            if (!errorString.value.equals(null)){
	            	pubUtil.writeLog(logFileWriter, errorString.value);
	            }
	        }
	    }catch(Throwable e){
			pubUtil.writeLog(logFileWriter, "run script error: "+e.getMessage());
			throw new Exception(e.getMessage());
	    }
	}

	/**
	 * If the first three bytes form a UTF-8 byte order mark, they are consumed and the file is
	 * read as UTF-8; otherwise the bytes read are pushed back and the platform default charset is
	 * used. Lines are rejoined with println, so line endings become the platform's own.
	 */
	private static String readScriptContents(String filePath) throws IOException{        
		FileInputStream myFileInputStream = new FileInputStream(filePath);
		BufferedReader in = null;
		StringWriter contents = new StringWriter();
		PrintWriter out = new PrintWriter(contents);
		final int UTF8_BOM_SIZE = 3;
		try {
			PushbackInputStream myReader = new PushbackInputStream(myFileInputStream, UTF8_BOM_SIZE);
			byte[] bom = new byte[UTF8_BOM_SIZE]; 
			int numBytesRead = myReader.read(bom, 0, bom.length); 
			if (numBytesRead == UTF8_BOM_SIZE &&
			bom[0] == (byte) 0xEF &&
			bom[1] == (byte) 0xBB &&
			bom[2] == (byte) 0xBF) {
				// UTF-8 BOM found
				in = new BufferedReader(new InputStreamReader(myReader, "UTF8"));
			} else {
				// no UTF-8 BOM, so push the bytes back to the beginning of the file.
				myReader.unread(bom, 0, numBytesRead);

				in = new BufferedReader(new InputStreamReader(myReader));
			}
			String line = null;
			while ((line = in.readLine()) != null) {
				out.println(line);
			}
		} finally {
			if ( in != null ) in.close();
				out.close();
		}
		return contents.toString();
	}

	
	/**
	 * Completes a batch job after its batches have run. It loads the job's state from jobSetting,
	 * maps the history status to a final one and logs the processed counts, then calls the
	 * publisher's finalizeMultiThread. The finally block post-processes and cleans up, then writes
	 * the end line and closes the log. Returns the history record.
	 */
	public BjobHistory finalizeMultiThread(Long jobId) throws CatalogException {		
		logger.log(Level.INFO, "Enter jobId = "+jobId);
		BpubContext pubContext = null;
		PubRepLinkrelNode rootNode =null;
		PubSpecObj pubSpecObj=null;
		Bpublication publication = null;			
		HashSet<Long> publicationDeatilItemIdSet = null;
		PubTotal pubTotal =null;
		PubOutput pubOutput = null;
		String fullPathDirToZip=null;
		PubDamInfo damInfo=null;
		
		// The fields are reset so that nothing from earlier use of this instance leaks in; a null
		// jobId leaves them null.
		this.publishHistoryVO = null;
		this.logFileWriter = null;
				
		if(jobId!=null){
			pubContext = jobSetting.getPubContext(jobId);
			rootNode = jobSetting.getRootNode(jobId);
			pubSpecObj = jobSetting.getPubSpecObj(jobId);
			publication = jobSetting.getPublication(jobId);				
			publicationDeatilItemIdSet = jobSetting.getPublicationDeatilItemIdSet(jobId);
			pubTotal = jobSetting.getPubTotal(jobId);
			pubOutput= jobSetting.getPubOutput(jobId);	
			fullPathDirToZip = pubOutput.getFullPathDirToZip();
			damInfo=jobSetting.getDamInfo(jobId);
			
			this.publishHistoryVO = jobSetting.getHistoryVO(jobId);
			this.logFileWriter = jobSetting.getLogFileWriter(jobId);
			this.recordCsvLogWriter = jobSetting.getCsvLogWriter(jobId);
		}

		
		//without a job history (publication from journal editor) there is no need to print or update the log
		if(this.publishHistoryVO!=null && this.publishHistoryVO.getJobHistoryId()!=null && publishHistoryVO.getStatus()!=null){
			// Status mapping: the abort-attempt and aborted states become ABORTED; error and
			// queued become ERROR; completed, running and snapshot sync become COMPLETED. Any
			// other status is left unchanged.
			if (publishHistoryVO.getStatus().longValue()==EPIMConstants.SNAPSHOT_JOB_ABORT_ATTEMPT.longValue() || 
					publishHistoryVO.getStatus().longValue()==EPIMConstants.SNAPSHOT_JOB_ABORTED.longValue()){
				pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.aborted", bsession));
				this.publishHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ABORTED);			
			}else if (publishHistoryVO.getStatus().longValue()==EPIMConstants.SNAPSHOT_JOB_ERROR.longValue() ||
					publishHistoryVO.getStatus().longValue()==EPIMConstants.SNAPSHOT_JOB_QUEUE.longValue()){
				pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.failed", bsession));
				this.publishHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_ERROR);			
			}else if (publishHistoryVO.getStatus().longValue()==EPIMConstants.SNAPSHOT_JOB_COMPLETED.longValue() ||
					publishHistoryVO.getStatus().longValue()==EPIMConstants.SNAPSHOT_JOB_RUNNING.longValue() || 
					publishHistoryVO.getStatus().longValue()==EPIMConstants.SYNC_JOB_SNAPSHOT_SYNC.longValue()){
				pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.success", bsession));
				this.publishHistoryVO.setStatus(EPIMConstants.SNAPSHOT_JOB_COMPLETED);
			}
			if(this.publishHistoryVO.getStatus().intValue()!=EPIMConstants.SNAPSHOT_JOB_ABORTED.intValue()){
				// The processed-record line is skipped for aborted jobs; it reports the process
				// count followed by the item total.
				pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.processed.record", bsession),String.valueOf(pubTotal.getProcesCount()),String.valueOf(pubTotal.getItemTotal())));							
			}
		}

		try{
				
			// Returning here still runs the finally block below.
			if(pubContext==null){
				return this.publishHistoryVO;
			}
			// Same dispatch as publishMultiThreadBatch: group type 2 and codes 11 and 12 need no
			// finalization step.
			if(pubContext.getBpubContextGroup()!=null && pubContext.getBpubContextGroup().getGroupType()!=null && pubContext.getBpubContextGroup().getGroupType()==2){
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==1){
				CatalogPublishXml publishXml = new CatalogPublishXml(logFileWriter, bsession);
				publishXml.finalizeMultiThread(jobId);
				this.jobAborted = publishXml.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==23){
				CatalogPublishXmlExchange publishXmlExchange = new CatalogPublishXmlExchange(logFileWriter, bsession);
				publishXmlExchange.finalizeMultiThread(jobId);
				this.jobAborted = publishXmlExchange.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==22){
				CatalogPublishJson publishJson = new CatalogPublishJson(logFileWriter, bsession);
				publishJson.finalizeMultiThread(jobId);
				this.jobAborted = publishJson.isJobAborted();
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==11){
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==12){
			}else if(pubContext.getTypeCode()!=null && pubContext.getTypeCode()==13){
				String calloutClass = pubContext.getCustomCalloutClass();
				if(calloutClass==null || calloutClass.length()==0){
					calloutClass = "com.mitevan.epim.shared.catalog.CatalogPublishXmlCustom";
				}
				CustomCatalogPublishXMLInterface customAction=null;
				try{
					Class<?> customClass = Class.forName (calloutClass);
			    	Object customClassObj = customClass.newInstance();
			    	customAction = (CustomCatalogPublishXMLInterface)customClassObj;
				}catch(Exception ex){
					pubUtil.writeLog(logFileWriter, "Error loading custom callout "+calloutClass);
					pubUtil.writeLog(logFileWriter, ex.toString());
					throw new Exception("Custom processing class "+pubContext.getCustomCalloutClass()+" not found.");
				}
				if(customAction!=null){
					try{
						customAction.initialize(logFileWriter, bsession);
						customAction.finalizeMultiThread(jobId);
						this.jobAborted = customAction.isJobAborted();
					}catch(Exception ex){
						throw new Exception("customAction.processPublishedData failed:"+ex.getMessage());
					}
				}
			}else if((pubContext.getTypeCode()!=null && pubContext.getTypeCode()==3) || pubContext.getTypeCode()==4 || pubContext.getTypeCode()==5){
				CatalogPublishStandardCsv publishCsv = new CatalogPublishStandardCsv(logFileWriter, recordCsvLogWriter, bsession);
				publishCsv.finalizeMultiThread(jobId);
				this.jobAborted = publishCsv.isJobAborted();
			}

		}catch(Exception ex){
			this.logger.severe(env.getMessageByLocale("catalog.publish.failed", bsession), ex);
			
			pubUtil.writeLog(logFileWriter, env.getMessageByLocale("catalog.publish.failed", bsession)+"  EXCEPTION: "+EPIMUtility.getStackTrace(ex));

			Object[] vargs = new Object[0];
			throw new CatalogException(CATALOG_PUBLISH_COMPONENT, "catalog.error.syncIn.updateSyncInHistoryStatus", vargs, ex, bsession);
			
		}finally{
			try{
				// Post-processing and cleanup sit in separate try blocks, so a failure in one does
				// not stop the other; both swallow their exceptions.
				if(pubSpecObj.isJob() && jobSetting.isBatchJob(this.publishHistoryVO.getBjob().getJobId())){
					postPublishData(rootNode, pubContext, pubSpecObj, fullPathDirToZip, publication, pubOutput.getPublishFileName(), pubTotal, pubOutput, publicationDeatilItemIdSet, damInfo);
				}			
			}catch(Exception ex){
				ex.printStackTrace();
			}
			try{
				cleanupPublishData(this.publishHistoryVO.getBjob().getJobId(), fullPathDirToZip);
			}catch(Exception e){
			}
		// Written inside finally, so the end line and the close happen even when finalization
		// fails.
		pubUtil.writeLog(logFileWriter, "");
		pubUtil.writeLog(logFileWriter, MessageHelper.formatMessage(env.getMessageByLocale("catalog.publish.end", bsession),"job",Calendar.getInstance().getTime()));
		closeLog();
		}
		closeLog();

		logger.log(Level.INFO, "Exit jobId="+jobId);
		
		return this.publishHistoryVO;
	}
	/**
	 * Builds the template node tree from the cache with an empty spec and a null repository type,
	 * then returns the JSON exchange publisher's metadata for it.
	 */
	public  LinkedHashMap<String,Object> getTemplateMetadata(BpubContext pubContext, Bsession bsession) throws CatalogException,Exception{
		//create the template publication nodes without real data. 
		PubRepLinkrelNode rootNode = pubUtil.getRootNodeFromCache(pubContext, new PubSpecObj(), false, null, bsession, null);
		CatalogPublishJsonExchange publishJson = new CatalogPublishJsonExchange(logFileWriter, bsession);
		
		return publishJson.outputMetaData(rootNode);
	}
	//when the outputList is null, the result is directly output to a file
	//when the ouputList is not null, the result is returned in the list
	public void publishItem(PubSpecObj pubSpecObj,List<Long> outputList, PubTotal pubTotal,  Bsession bsession) throws CatalogException,Exception{

		if(pubSpecObj==null){
			throw new Exception("Invalid publish specification: "+pubSpecObj);
		}
		
		try{
			
			PubOutput pubOutput = new PubOutput();
			publishData(null,null,pubSpecObj,null,null, pubTotal, pubOutput, outputList);
			return;
		}catch(CatalogException ce){
			String msg = ce.getMessage();
			if(ce.getNestedException()!=null && ce.getNestedException().getMessage()!=null){
				msg+=" Detail: "+ce.getNestedException().getMessage();
			}
			throw new Exception(msg);
		}catch(Exception ex){
			throw ex;
		}

	}
	


}
