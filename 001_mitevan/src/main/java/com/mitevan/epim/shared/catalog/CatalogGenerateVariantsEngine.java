/*
 * Runs a variant-generation job in three phases that share per-job state through
 * GenerateVariantsJobSetting, keyed by job id. The job method pages through the selected item ids
 * and sends each page as a batch message over one JMS connection. The batch method, used only when
 * a link relationship is set, builds every combination of each item's variant attribute values,
 * creates or fetches the matching linked child item in a second repository, and deletes linked
 * children that no combination matched. The finalize method settles the job history status and,
 * when no link relationship is set, starts an external script through Apache Commons Exec and
 * waits for its exit code. The job method must store the job settings before any batch or finalize
 * call reads them. Instance fields such as the history object and the log writer are overwritten
 * by each phase, and history writes are serialized through a static lock.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.GenerateVariantsJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BbatchItemState;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class CatalogGenerateVariantsEngine
{

	/**
	 * Component key passed with every CatalogException this class throws, so errors from this
	 * engine can be told apart in messages.
	 */
	protected static final String CATALOG_GENERATE_VARIANTS_COMPONENT = "catalog.generateVariants";
	
	protected Locale locale = Locale.US;
	protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "WINDOWS-1251"); 
	
	
	/**
	 * Static singletons and config values are resolved once, at class load, and are shared by
	 * every engine instance.
	 */
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger =  logManager.getLogger("com.mitevan.epim.io");  
	/**
	 * Base folder for the archive path that process builds for the report job types.
	 */
	protected static String outputPath =  env.getConfig("export.output.path");
	protected static String logPath = env.getConfig("export.log.path");
	
	/**
	 * Parsed at class load with a default of "50"; a non-numeric configured value throws
	 * NumberFormatException during class initialization, so the class cannot be used at all. It
	 * sets the page size for both the item-id paging loop and createTempSavedSet.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
	
	/**
	 * Platform line separator, used below as the default row delimiter for format.
	 */
	protected static final String CRLF = System.getProperty("line.separator");
	protected static final String TAB = "\t";
	
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getInstance();
	protected static ProfileFacade profileFacade = ProfileFacade.getInstance();
	protected static JobsFacade jobsFacade = JobsFacade.getInstance();


	/**
	 * Checked before each item in the batch loop; when true the job is marked aborted in the job
	 * settings and the batch returns false.
	 */
	protected boolean abortFlag = false;
	/**
	 * History record of the current job; each phase replaces it (the job method from its argument,
	 * batch from job settings, finalize from its argument) and updateGenerateVariantsHistoryStatus
	 * replaces it again with the stored copy.
	 */
	protected BjobHistory generateVariantsHistoryVO;
	protected Bsession bsession;
	
	/**
	 * Repository detail for the current job, loaded by the job method and read back from job
	 * settings in the batch and finalize phases.
	 */
	protected MasterDetailObject masterDetailObject;
	private Long jobId;
	/**
	 * Log file stream, or null when the history has no log file name, in which case writeLog,
	 * flushLog and closeLog do nothing.
	 */
	protected PrintStream logFileWriter = null;
	
	/**
	 * System name of the file-path attribute, taken from DAM info only when no link relationship
	 * is set, and passed into the job settings.
	 */
	protected String filePathAttrSysName = "";
	protected ArrayList<String> variantList = null;
	
	/**
	 * These four static finals call getSpecialChar on env, which works only because static
	 * initializers run in text order and env is assigned further up; moving them above env would
	 * hit a null reference.
	 */
	protected static final String fieldSeparator = getSpecialChar(env.getConfig("export.fieldSeparator", ","));
	protected static final String textQualifier = getSpecialChar(env.getConfig("export.textQualifier", "\""));
	protected static final String rowDelimeter = getSpecialChar(env.getConfig("export.rowDelimeter", CRLF));
	protected static final String rowDelimeterReplace = getSpecialChar(env.getConfig("export.rowDelimeter.replace", " "));
	/**
	 * Paths of the external scripts that process runs: the report script for job types "44" and
	 * "45", the regenerate script for "43".
	 */
	private static String ImageRegenerateCmdScript = EnvironmentManager.getInstance().getConfig("enable.image.utility.regenerate.executable" );
	private static String ImageReportCmdScript = EnvironmentManager.getInstance().getConfig("enable.image.utility.report.executable" );
	/**
	 * Timeout for the external script in milliseconds; the default "0", or any value that is not a
	 * number, gives an infinite watchdog in process.
	 */
	private static final String cmdTimeoutStr = EnvironmentManager.getInstance().getConfig("enable.image.utility.executable.timeout", "0");

	protected Bprofile profile;
	protected BaseCatalog baseCatalog;
	
	/**
	 * Set only by the job method; the batch method builds its session from this field without
	 * setting it, so it relies on the job method having run on the same instance.
	 */
	private SessionFactory factory;
	
	/**
	 * Static, so history stores from every engine instance, including concurrent batches, are
	 * serialized on one monitor.
	 */
	private static final Object historyLock = new Object();

	
	/**
	 * The session is used for every facade call, for message lookup by locale, and as the user
	 * context of temporary saved sets.
	 */
	public CatalogGenerateVariantsEngine(Bsession bsession)
	{
		this.bsession = bsession;
	}
	
	
	/**
	 * Turns the slash-spelled escapes "/r/n", "/n", "/r" and "/t" (compared ignoring case) into
	 * the real control characters, so config files can name them; for example "/T" gives a tab.
	 * Any other string, such as ",", is returned unchanged, and null gives an empty string.
	 */
	private static String getSpecialChar(String str)
	{
		String returnStr = "";
		
		if(str != null)
		{
			returnStr = str;
			
			if(str.equalsIgnoreCase("/r/n"))
			{
				returnStr = "\r\n";
			}
			else if(str.equalsIgnoreCase("/n"))
			{
				returnStr = "\n";
			}
			else if(str.equalsIgnoreCase("/r"))
			{
				returnStr = "\r";
			}
			else if(str.equalsIgnoreCase("/t"))
			{
				returnStr = "\t";
			}
		}
		
		return returnStr;
	}
	

	
	/**
	 * Writes the job parameters to the log file through writeLog (so nothing is written when there
	 * is no log file): repository name, variant names, saved set name with a note when it is
	 * temporary, and each search attribute of every text search config.
	 */
	private void recordGenerateVariantsOptions(PrintStream logWriter, Bjob job, ArrayList<BtextSearchConfig> tscList,
			BsavedSet savedSet, ArrayList<String> variantNames, boolean isTempSavedSet) throws Exception
	{

		String repName = job.getBmasterRepository().getName();

		logger.log(Level.INFO, "Enter ");

		writeLog("Begin Generate Variants: ");
		writeLog("    Repository: " + repName );
		// Names are joined with a trailing comma, so ["thumb","large"] is logged as "thumb,large,"
		// and a null list as an empty value.
		String variants ="";
		if(variantNames!=null){
			for(int i=0;i<variantNames.size();i++){
				variants += variantNames.get(i)+",";
			}
		}
		writeLog("    Variant: "+variants);

		if (savedSet != null)
		{
			writeLog("    Saved Set: " + savedSet.getName());
			if(isTempSavedSet){
				writeLog("    This saved Set is temp savedSet.");
			}
		}

		if (tscList != null)
		{
			Iterator<BtextSearchConfig> tscIter = tscList.iterator();

			while (tscIter.hasNext())
			{
				BtextSearchConfig tsc = tscIter.next();

				writeLog("    Search Attributes: ");

				String name = "";
				Iterator<BtextSearchConfigAttr> iter = tsc.getBtextSearchConfigAttrs().iterator();
				while (iter.hasNext())
				{
					BtextSearchConfigAttr tsca = iter.next();

					// An attribute line shows the format attribute name, or else the item-state
					// name for its column, or stays blank when the config attribute has neither.
					name = "";

					if (tsca.getBformatAttr() != null)
					{
						name = tsca.getBformatAttr().getName();
					} else if (tsca.getItemStateColumn() != null)
					{
						name = EPIMUtility.getItemStateName(tsca.getItemStateColumn().intValue());
					}
					writeLog("        " + name);
				}

			}
		}
		writeLog("\n ");

		logger.log(Level.INFO, "Exit");

	}
	
	/**
	 * Convenience overload for the image path: passing a null link relationship makes the full
	 * method skip item-variant mode, with no extra attribute mapping and no validation.
	 */
	public boolean generateVariantsMultiThreadJob(BjobHistory theGenerateVariantsHistory, ArrayList<String> variantNames, ArrayList<BtextSearchConfig> tscList,
												  BsavedSet savedSet, boolean isTempSavedSet, String encodingStr) throws CatalogException {

		BlinkRelationship linkRelation = null;
		HashMap<String, String> repo2ExtraAttrSysIdToMappingMap = null;
		boolean validateGeneratedVariantItemFlag = false;
		return generateVariantsMultiThreadJob(theGenerateVariantsHistory, variantNames, tscList, savedSet, isTempSavedSet, encodingStr,
				linkRelation,repo2ExtraAttrSysIdToMappingMap, validateGeneratedVariantItemFlag);
	    }

	
	/**
	 * Sets up the job and fans it out as batches; it does not process items itself. It returns
	 * true when batches were sent, or when an abort was found after sending started, and false
	 * when the job ended early or had nothing to do. A history without a job or job id is rejected
	 * with a CatalogException.
	 */
	public boolean generateVariantsMultiThreadJob(BjobHistory theGenerateVariantsHistory, ArrayList<String> variantNames, ArrayList<BtextSearchConfig> tscList, 
			BsavedSet savedSet, boolean isTempSavedSet, String encodingStr, BlinkRelationship linkRelationship,HashMap<String,String> repo2ExtraAttrSysIdToMappingMap,boolean validateGeneratedVariantItemFlag) throws CatalogException
	{
		logger.log(Level.INFO, "Enter");
		
		boolean result = true;
		boolean isGenItemVariantsFlag = false;
		// A non-null link relationship selects item-variant mode, which pages all selected items
		// into batches; otherwise the job runs in image mode, which sends a single batch and
		// leaves the work to the script started at finalize.
		if(linkRelationship != null){
			isGenItemVariantsFlag = true;
			logger.log(Level.INFO, "Start generating item variants job ..........");
		}		
		if(theGenerateVariantsHistory != null && theGenerateVariantsHistory.getBjob() != null
				&& theGenerateVariantsHistory.getBjob().getJobId() != null)
		{   
		        CustomHibernateSession chSession = null;
		        JMSConnectionCustomObj jmsConnectionCustomObj = null;
			try
			{
				// The factory is kept in a field because the batch method later opens its own
				// session from it; the session opened here is closed in the finally block through
				// closeIfLocal.
				factory = DataAccessManager.getFactory();
        		        chSession = new CustomHibernateSession(factory);
				chSession.getSession();
	    		
				generateVariantsHistoryVO = theGenerateVariantsHistory;
				// The status is changed only in memory here; it reaches the store on the next
				// updateGenerateVariantsHistoryStatus call.
				generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_RUNNING);
				
					logger.log(Level.FINE, "Initialize generateVariantsjob settings");
					
					// The repository detail is loaded only when the job names a master repository;
					// the profile lookup a few lines down reads it without a further check.
					if(generateVariantsHistoryVO.getBjob().getBmasterRepository() != null)
					{
						masterDetailObject = repositoryFacade.getMasterDetail(generateVariantsHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(), bsession);
					}
					
					// The log file is opened in append mode, so later phases of the same job reuse
					// the stream through job settings rather than reopening the file.
					logFileWriter = createLogWriter(true);  
						
					jobId = theGenerateVariantsHistory.getBjob().getJobId();

					
					profile = masterDetailObject.getMasterRepository().getBprofile();
					baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);

					// First abort check, before any query: the current status (ABORT_ATTEMPT, set
					// by checkAbortStatus) is stored and the job ends with false, with nothing
					// sent.
					if(checkAbortStatus())
				    {
				    		logger.log(Level.FINE, "abort after updating history status");
				    		updateGenerateVariantsHistoryStatus();
				    		return false;
				    }
					

		       		logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.generateVariants.start", bsession), Calendar.getInstance().getTime(), getRepositoryName()));
		       		writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.generateVariants.start", bsession), Calendar.getInstance().getTime(), getRepositoryName()));
				
		       		 
		       		// Paging is 1-based with inclusive bounds, so with PAGE_SIZE 50 the first page
		       		// covers rows 1 to 50.
		       		int startRow = 1;
		       		int endRow = PAGE_SIZE;
					long totalItems = 0;
					
					Long savedSetId = null;

		       		logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);

					// The first page also reports the total row count, which later bounds the
					// paging loop and becomes the history total.
					CustomRepositoryItemList repoList = CatalogExportEngine.repositoryDataFacade.getItemIdList(masterDetailObject, baseCatalog, savedSet, null, tscList, null, true, startRow, endRow, bsession);
					long batchId = 0;
					
					// Abort after the first query: the status is stored as ABORT_ATTEMPT and the
					// open query cursor is closed (close errors are ignored) before returning
					// false.
					if(checkAbortStatus())
				    {
				    		logger.log(Level.FINE, "abort after updating history status");
				    		generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ABORT_ATTEMPT);
				    		updateGenerateVariantsHistoryStatus();
				    		try
							{
				    		logger.log(Level.INFO, "close cursor");
								CatalogExportEngine.repositoryDataFacade.closeOpenCursor(bsession);
							}
							catch (CatalogException e)
							{
							}
				    		return false;
				    }

			            // The saved set id starts as the caller's set and may be replaced below by
			            // a temporary set built from the search.
			            if (savedSet != null)
			            {
				      	savedSetId = savedSet.getSavedSetId();
			            }
			            
			    // DAM info is read only in image mode; its file-path attribute name goes into the
			    // job settings for later phases.
			    PubDamInfo damInfo = null;
			    if(!isGenItemVariantsFlag){
						damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
				    filePathAttrSysName = damInfo.getDamMasterAttrFilePath();
				    // Only the first text search config is used to build the temporary saved set,
				    // combined with the given saved set if there is one. If creation throws, the
				    // job stops with the error.
				    if(tscList != null && tscList.size() > 0 && repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0)
				    {
					    	// The generated name includes the current time in milliseconds but
					    	// appears only in the log line below; the set itself is built by
					    	// createSavedSetFromItemSearch.
					    	long startTime = System.currentTimeMillis();
					    	BtextSearchConfig tsc = tscList.get(0);
					    	String savedSetName = null;
					    	if(tsc != null)
					    	{					    		
					    		savedSetName = "Temp_Gen_Variants_SavedSet_" + String.valueOf(System.currentTimeMillis());
					    		try
					    		{
					    			ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
					    			textSearchConfigList.add(tsc);
					    			
					    			// The list stays null when no saved set was given, so the
					    			// search then runs over the whole repository selection.
					    			ArrayList<BsavedSet> savedSetList = null ;
					    			if(savedSet !=null){
						    			savedSetList= new ArrayList<BsavedSet> ();
					    				savedSetList.add(savedSet);
						    		}
					    			List<BpendingRequest> pendingRequestList = null ;
					    			boolean isTemporarySavedSet = true;
								    // The local savedSet now points at the temporary set, so the
								    // options log and the job settings use it instead of the
								    // caller's set.
								    savedSet = repositoryDataFacade.createSavedSetFromItemSearch(masterDetailObject, textSearchConfigList, savedSetList, pendingRequestList,isTemporarySavedSet, bsession);
					    		}
					    		catch (Exception ex)
					    		{
								    ex.printStackTrace();
								    logger.severe(ex);
								    // The rethrown exception reaches the outer catch blocks: a
								    // CatalogException stores the ERROR status, any other
								    // exception is only logged and wrapped.
								    throw ex;
							}
					    		
					    		logger.log(Level.FINE, "create a temp savedSet: " + savedSetName + " pTime=" + (System.currentTimeMillis() - startTime));

					    		if(savedSet != null)
					    		{					  
					    			// Marking the set as temporary makes
					    			// generateVariantsFinalizeMultiThread delete it once the job
					    			// ends.
					    			isTempSavedSet = true;
								savedSetId = savedSet.getSavedSetId();
					    		}
					    	}
				    }
			    }
			            	
				// Logged after the possible swap, so the log names the temporary set when one was
				// made.
				recordGenerateVariantsOptions(logFileWriter, generateVariantsHistoryVO.getBjob(), tscList, savedSet, variantNames, isTempSavedSet);
					
				boolean continueProcess = true;
				
				// With no rows the job normally finishes at once as completed; job type code "44"
				// is the exception and still goes on to store settings and send its batch.
				if(repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0)
				{
					totalItems = repoList.getTotalRows();
				}
				else
				{
					continueProcess = false;
					if(theGenerateVariantsHistory.getJobTypeCode().equals("44"))
					{
						continueProcess = true;
					}
				}
					
				if(continueProcess)
				{
					// Storing the total now lets the history show progress out of totalItems while
					// batches run.
					generateVariantsHistoryVO.setTotalItems(new Long(totalItems));
			
					logger.log(Level.INFO, "totalItems = " + generateVariantsHistoryVO.getTotalItems());
	
					updateGenerateVariantsHistoryStatus();
					


					logger.log(Level.INFO, "Store export job settings");
						
						String parentTNLFname= "";
						MasterRepositoryObject masterRepo2Obj = null;
						MasterDetailObject masterRepo2DetailObject = null;
						BaseCatalog  repo2BaseCatalog = null;
						boolean validateFlag = validateGeneratedVariantItemFlag;
						HashMap<String,String> additionalValueMap = repo2ExtraAttrSysIdToMappingMap;
						
						if(isGenItemVariantsFlag){
							// Picks the target repository: when the link's master repository is
							// the job's own repository, the target is the first child repository
							// of the link; otherwise it is the link's master repository. When no
							// child exists, the target and its detail and catalog stay null.
							if( linkRelationship!=null && linkRelationship.getBmasterRepository().getRepositoryId().longValue() == masterDetailObject.getMasterRepository().getRepositoryId().longValue() ) 
							{ 
								
								List<BlinkChildRepository> linkChildRepositoryList = RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelationship, bsession);
								if( linkChildRepositoryList!= null && linkChildRepositoryList.size() > 0 ){
									BlinkChildRepository linkChildRepository =  linkChildRepositoryList.iterator().next();
									masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkChildRepository.getBmasterRepository().getRepositoryId(),bsession);
								}
								else{
									System.err.println(" No child repository found for the linkRelationship name: " + linkRelationship.getName() );
								}
								
							}else {
								if( linkRelationship!= null ){									
									masterRepo2Obj = RepositoryFacade.getInstance().getMasterRepository(linkRelationship.getBmasterRepository().getRepositoryId(), bsession);
								}
							}
							
							
							FmtAttrManager fmtManger = FmtAttrManager.getInstance();
							BformatAttr parentTNL = null;
							parentTNLFname= "";
							
							try {
								// Looks up the format attribute the profile assigns to special
								// function 2 and keys it as "F_" plus its id, for example id 17
								// gives "F_17". Any failure leaves an empty name, and batches then
								// pass a null parent value.
								parentTNL = fmtManger.getFormatAttrObjForSpecialFunction(2L, masterDetailObject.getMasterRepository().getBprofile().getProfileId());
								if( parentTNL!=null ){
									parentTNLFname = "F_"+parentTNL.getFormatAttrId().intValue();
								}
							}catch( Exception excp ){
								parentTNL = null;
								parentTNLFname = "";			
							}
							
							if( masterRepo2Obj!= null )
							{
								masterRepo2DetailObject = RepositoryFacade.getInstance().getMasterDetail(masterRepo2Obj.getMasterRepository().getMasterRepositoryId(), bsession );
								repo2BaseCatalog = CatalogFactory.getInstance().getCatalog(masterRepo2Obj.getMasterRepository().getBprofile(), bsession);
							}
							
							
						}	
						
						// Everything later phases need is stored under the job id here, before any
						// batch message is sent, because batch and finalize read only from these
						// settings.
						GenerateVariantsJobSetting.getInstance().setGenerateVariantsJobSetting(jobId, generateVariantsHistoryVO, masterDetailObject, filePathAttrSysName, variantNames, savedSetId, isTempSavedSet, null, 
																	logFileWriter, parentTNLFname, masterRepo2Obj, linkRelationship, additionalValueMap, masterRepo2DetailObject, repo2BaseCatalog,validateFlag);
						logger.log(Level.FINE, "Start loop through batches");
												
					
				    
				    // One JMS connection carries every batch message of this job and is closed in
				    // the finally block.
				    jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
					
					if(isGenItemVariantsFlag){
					// Worked example with PAGE_SIZE 50 and 120 items: batches 1, 2 and 3 cover
					// rows 1-50, 51-100 and 101-150, then startRow becomes 151, which exceeds 120
					// and ends the loop.
					while(repoList != null && startRow <= totalItems)
					{
						logger.log(Level.FINE, "loop startRow" + startRow);
				 
						ArrayList<Long> itemList = (ArrayList<Long>) repoList.getItems();
						
						if(itemList != null)
						{
							// Batch ids start at 1 and rise by one per non-null page; a page with
							// a null item list sends nothing and takes no id.
							batchId++;
							logger.log(Level.FINE, "Send notification of batchid=" + batchId);
								JobsFacade.getInstance().sendBatchMessage(generateVariantsHistoryVO.getBjob().getJobId(), 43, new Long(batchId),
										itemList, bsession, jmsConnectionCustomObj);
						}
						
						flushLog();
						
						// An abort in the middle of sending marks the job aborted in the settings
						// so batches already queued stop themselves, closes the cursor and returns
						// true, unlike the earlier aborts, which return false.
						if(checkAbortStatus())
						{
							GenerateVariantsJobSetting.getInstance().abort(generateVariantsHistoryVO.getBjob().getJobId());
						
							try
							{
							    	logger.log(Level.INFO, "close cursor");
								CatalogExportEngine.repositoryDataFacade.closeOpenCursor(bsession);
							}
							catch (CatalogException e)
							{
							}
							
						      return true;
						}
						// Next window: startRow = endRow + 1 and endRow = startRow + PAGE_SIZE -
						// 1, so rows 1-50 become 51-100.
						startRow = (endRow + 1);
			
						endRow = startRow + PAGE_SIZE - 1;
			
						logger.log(Level.FINE, "Processed " + batchId + " batches with " + startRow + " items out of " + totalItems + " items");
						logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);
	
						 repoList = CatalogExportEngine.repositoryDataFacade.getItemIdList(masterDetailObject, baseCatalog, savedSet, null, tscList, null, true, startRow, endRow, bsession);
	
						logger.log(Level.FINE, "Loop to startRow = " + startRow);
					}
					}else{
						// Image mode sends exactly one batch with the fixed ids 1 and 2;
						// generateVariantsMultiThreadBatch returns true straight away when the job
						// has no link relationship, so these ids are never read.
						batchId++;
						logger.log(Level.FINE, "Send notification of batchid=" + batchId);
						ArrayList<Long> itemList = new ArrayList<Long>();
						itemList.add(new Long(1));
						itemList.add(new Long(2));
						JobsFacade.getInstance().sendBatchMessage(generateVariantsHistoryVO.getBjob().getJobId(), 43, new Long(batchId),
								itemList, bsession, jmsConnectionCustomObj);
			}
	
					logger.log(Level.FINE, "Loop end at startRow = " + startRow);
	
					logger.log(Level.FINE, "flush log");
					flushLog();
				}
				else
				{
					// Nothing to process: the job is completed at once, the log is closed and the
					// status is stored, and false tells the caller that no batches were sent.
					generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED);
					
					writeLog(env.getMessageByLocale("catalog.generateVariants.success", bsession));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.generateVariants.processed", bsession), String.valueOf(generateVariantsHistoryVO.getProcessingCount()), String.valueOf(generateVariantsHistoryVO.getTotalItems())));
					
					logger.log(Level.FINE, "flush log");
					flushLog();
					
					logger.log(Level.FINE, "close log");
					closeLog();
					
					updateGenerateVariantsHistoryStatus();
					result = false;
				}
			}
			catch (CatalogException ex)
			{
				// Only this branch stores the ERROR status before closing the log and wrapping the
				// error; the generic branch below logs and wraps without storing a status.
				ex.printStackTrace();
	            	generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ERROR);
	            	updateGenerateVariantsHistoryStatus();
			      logger.log(Level.SEVERE, env.getMessageByLocale("catalog.generateVariants.failed", bsession), ex);
			      result = false;
				
				writeLog(env.getMessageByLocale("catalog.generateVariants.failed", bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
	            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.generateVariants.processed", bsession), String.valueOf(generateVariantsHistoryVO.getProcessingCount()), String.valueOf(generateVariantsHistoryVO.getTotalItems())));
	            closeLog();
			      
                Object args[] = {};
                throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.generateVariants", args, ex, bsession);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.generateVariants.failed", bsession), ex);
			    result = false;
			    
			    writeLog(env.getMessageByLocale("catalog.generateVariants.failed", bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
	            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.generateVariants.processed", bsession), String.valueOf(generateVariantsHistoryVO.getProcessingCount()), String.valueOf(generateVariantsHistoryVO.getTotalItems())));
	            closeLog();
			      
                Object args[] = {};
                throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.generateVariants.failed", args, ex, bsession);
			}
			
                finally
                    {
				// Runs on every exit path, including the early returns: it closes the session, the
				// open query cursor and the JMS connection, and swallows each close failure so it
				// cannot hide the original result or exception.
				try
				{
                                        try {
                                            if (chSession != null) {
                                                chSession.closeIfLocal();
                                            }
                                        } catch (Exception ey) {
                                        }
				    logger.log(Level.INFO, "close cursor");
					CatalogExportEngine.repositoryDataFacade.closeOpenCursor(bsession);
	            }
	            catch (CatalogException e)
	            {
	            }
                
                if (jmsConnectionCustomObj != null) {
                	try
                    	{
                        JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
                    	}
                catch (Exception e) {}
                }
                
			}
			
			logger.log(Level.INFO, "Exit");
			
			return result;
		}
		else
		{
			// Reached when the history, its job or its job id is missing; nothing is opened or
			// stored.
			result = false;
	        Object args[] = {};
	        throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.generateVariants", args, bsession);  
		}
		
		
	}
	
      /**
       * Builds the localized message for the exception's code: null arguments format with null,
       * and one to three arguments are passed through; an empty array or more than three arguments
       * leave the result empty.
       */
      private String formatErrorMessage(CatalogException ex)
      {
	      String msg = "";
	      
		if(ex.getMessageArgs() == null)
        {
        		msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), null);
        }
		else if(ex.getMessageArgs().length == 1)
        {
        		msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0]);
        }
		else if(ex.getMessageArgs().length == 2)
        {
        		msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
        }
		else if(ex.getMessageArgs().length == 3)
        {
        		msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[2]);
        }
		
		return msg;
      }
	
      /**
       * Chosen for the generic catch because the static type there is Exception; the result is
       * getMessage and may be null, which then shows as "null" in the log line.
       */
      private static String formatErrorMessage(Exception ex)
      {
	      return ex.getMessage();
      }
	
	/**
	 * Processes one batch of item ids for a job. Only item-variant mode does work; without a link
	 * relationship in the job settings it returns true at once. A null or true abort answer from
	 * the settings returns false, and so does a per-item abort.
	 */
	public boolean generateVariantsMultiThreadBatch(Long jobIdValue, Long batchId, ArrayList<Long> itemIdList) throws CatalogException
	{
		boolean isGenItemVarinaFlag = false;
	
		BlinkRelationship linkRelationship = GenerateVariantsJobSetting.getInstance().getLinkRelationship(jobIdValue);

		if(linkRelationship != null){
			isGenItemVarinaFlag = true;
		}
		
		if(isGenItemVarinaFlag && linkRelationship != null){

		logger.log(Level.INFO, "Enter batchId=" + batchId);
			
		boolean result = true;
			
		long batchStartTime = System.currentTimeMillis();
		
		// A null answer from isAborted is treated like an abort, and the batch returns false
		// without opening a session.
		Boolean hasAborted = GenerateVariantsJobSetting.getInstance().isAborted(jobIdValue);
				
		if(hasAborted != null && !hasAborted.booleanValue())
		{
			// These assignments overwrite instance fields, so the helper methods (writeLog,
			// checkAbortStatus, the history store) act on this job's log and history.
			masterDetailObject = GenerateVariantsJobSetting.getInstance().getMasterDetailObject(jobIdValue);

			CustomHibernateSession chSession = null;
                        
			try             
			{            
			    chSession = new CustomHibernateSession(factory);
                	    chSession.getSession();
		
				logFileWriter = GenerateVariantsJobSetting.getInstance().getLogFileWriter(jobIdValue);
				
				generateVariantsHistoryVO = GenerateVariantsJobSetting.getInstance().getGenerateVariantsHistoryVO(jobIdValue);
				
				jobId = jobIdValue;
				filePathAttrSysName = GenerateVariantsJobSetting.getInstance().getfilePathAttrSysName(jobIdValue);
				
				variantList = GenerateVariantsJobSetting.getInstance().getVariantList(jobIdValue);

				// Checked again after loading the settings, since another batch may have aborted
				// the job in the meantime.
				hasAborted = GenerateVariantsJobSetting.getInstance().isAborted(jobIdValue);
				
				if(hasAborted != null && !hasAborted.booleanValue())
				{						


					profile = masterDetailObject.getMasterRepository().getBprofile();
					baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);
					
					// checkAbortStatus asks the job store; a true answer marks the job aborted in
					// the settings so the other batches stop too.
					if(checkAbortStatus())
				    	{
				    		GenerateVariantsJobSetting.getInstance().abort(generateVariantsHistoryVO.getBjob().getJobId());
						
					    	return false;
				    	}
					

					logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession), Calendar.getInstance().getTime(), String.valueOf(batchId)));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession), Calendar.getInstance().getTime(), String.valueOf(batchId)));
					
					logger.log(Level.INFO, "Query for items in batch batchId=" + batchId);
						
					long batchProcessed = 0;

					// Loads the batch items by id with their attribute values; items that fail to
					// load come back as error messages rather than as exceptions.
					CustomRepositoryItemList repoList = RepositoryDataFacade.getInstance().getItemListByItemIdUsingParser(masterDetailObject, itemIdList, null, null, profile, null, false, baseCatalog, null, true, bsession);
					
					
					
					if(checkAbortStatus())
				    	{
				    		GenerateVariantsJobSetting.getInstance().abort(generateVariantsHistoryVO.getBjob().getJobId());
						
					    	return false;
				    	}

					
					// Failed items are added to the job's error count and each message, cast to
					// String, goes to the log file.
					if (repoList != null && repoList.getErrorItems() != null && repoList.getErrorItems().size() > 0)
					{
						GenerateVariantsJobSetting.getInstance().updateGenerateVariantsHistoryErrorCount(jobIdValue,repoList.getErrorItems().size());
						Iterator<?> errorIter = repoList.getErrorItems().iterator();
						while (errorIter.hasNext())
						{
							String errorMsg = (String) errorIter.next();
							writeLog(errorMsg);
						}
					}	
					
					String parentTNLFname = GenerateVariantsJobSetting.getInstance().getParentTNLFname(jobIdValue);
					MasterRepositoryObject masterRepo2Obj = GenerateVariantsJobSetting.getInstance().getMasterRepo2Obj(jobIdValue);
					HashMap<String,String> additionalValueMap = GenerateVariantsJobSetting.getInstance().getAdditionalValueMap(jobIdValue);
					MasterDetailObject masterRepo2DetailObject = GenerateVariantsJobSetting.getInstance().getMasterRepo2DetailObject(jobIdValue);
					BaseCatalog repo2BaseCatalog = GenerateVariantsJobSetting.getInstance().getBaseCatalog(jobIdValue);
					boolean validateFlag = GenerateVariantsJobSetting.getInstance().isValidateFlag(jobIdValue);
					
					if(repoList != null && repoList.getItems() != null)
					{
						
						logger.log(Level.INFO, "Loop through items batchId = " + batchId);
						// variant attributes are collected for each item of the batch in turn
						HashMap<String,BformatAttr> repo1VariantAttrMap = new HashMap<String,BformatAttr>();
						ArrayList<ArrayList<HashMap<String,String>>> repo2AttrNameToValListList = null;
						
						Iterator<?> iter = repoList.getItems().iterator();
						CustomRepositoryItem itemData = null;
						
						
							
							while (iter.hasNext())
							{
								itemData = (CustomRepositoryItem) iter.next();
								// The item needs the session and the format attribute map before
								// its values can be read by attribute name below.
								itemData.setCurSession(bsession);
								itemData.setFormatAttrHash(masterDetailObject.getFormatAttrMap());										
								

								if(abortFlag)
							   	{
							   		GenerateVariantsJobSetting.getInstance().abort(generateVariantsHistoryVO.getBjob().getJobId());						
								   	return false;
							   	}
								
								// Per-item abort check: returning here leaves the earlier items of
								// the batch changed, but this batch's count is never added to the
								// history.
								hasAborted = GenerateVariantsJobSetting.getInstance().isAborted(jobIdValue);
								if(hasAborted != null && !hasAborted.booleanValue())
								{
										
									try {
										
										// The parent value is read from the item map under the
										// "F_" key and may stay null; it is passed on to the
										// variant mapping lookup either way.
										CustomFormatAttrValue parentTNLCfav = null;
							            if( parentTNLFname!=null && !parentTNLFname.equals("") ){
							            	parentTNLCfav = itemData.getItemMap().get(parentTNLFname);
							                if( parentTNLCfav==null || parentTNLCfav.getValue()==null ){
							                	logger.log(Level.FINE," the parent item id: " +  itemData.getItemId().toString()+  
							                			 				" parentTNLFname: " + parentTNLFname + " parentTNLCfav is empty." );
							                }						           
						                }else{
						                	logger.log(Level.FINE,"the parentTNLFname is empty.");
						                }
										repo1VariantAttrMap.clear();
										// Maps the keys returned for this item to format
										// attributes and indexes them by name, so two attributes
										// with the same name would collapse into one entry.
										HashMap<String,String> validAttrForVaraitions = RepositoryItemFacade.getInstance().getItemVariantFmtAttrMappingList(masterDetailObject,itemData.getItemId()
												,parentTNLCfav,bsession);
										for(Map.Entry<String, String> entry : validAttrForVaraitions.entrySet()){
											BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(entry.getKey());
											repo1VariantAttrMap.put(fa.getName(), fa);
										}
									// Skipped items are not counted in batchProcessed and get no
									// batch item state row. The attribute map is rebuilt for each
									// item before this check.
									if( repo1VariantAttrMap.size() <=0 ){
										System.err.println(" the parent item id: " +  itemData.getItemId().toString()
												    + " No variant attributes found for the given ");
										continue;
									}
									if( !hasAtLeastOneValDefined(repo1VariantAttrMap,itemData)) {
										System.err.println(" All variant attributes have no values defined.");
										continue;
									}

									 // One inner list per combination, each holding single-pair
									 // maps from "F_" plus attribute id to value; see
									 // getRepo2AttrNameToValListList.
									 repo2AttrNameToValListList =getRepo2AttrNameToValListList(repo1VariantAttrMap,itemData);
									
									// Existing linked children are indexed by item id; whatever is
									// still left after the variants are created is deleted below.
									HashMap<Long,CustomRepositoryItem> oldItemIdMap = new HashMap<Long,CustomRepositoryItem>();
									
									try {
										// Only rows 1 to 100 of the linked children are read, so
										// children beyond the first 100 are never deletion
										// candidates. A failure here is printed and leaves the map
										// empty, so nothing is deleted for this item.
										int startRow=1;
										int endRow = 100;
										
										
										
										CustomRepositoryItemList oldItemList = RepositoryLinkFacade.getInstance().getLinkedChildItemList(itemData, linkRelationship.getLinkRelationshipId(), null, null, false, null, null, startRow, endRow, bsession);
										if( oldItemList!=null){
										ArrayList<CustomRepositoryItem> repo2RecordList = oldItemList.getItemsCustomRepostoryItemList();
										if (repo2RecordList != null){
											System.err.println("get totalStr = " + repo2RecordList.size() );
											
											
											CustomRepositoryItem cItem = null;
											for( int i=0;i<repo2RecordList.size();i++){
												cItem = repo2RecordList.get(i);
												oldItemIdMap.put(cItem.getItemId(), cItem);											
											}
											
										}
										}
									}catch( Exception ex ){
										
										ex.printStackTrace();
									}
									
							
									String curKey = "";
									String curVal = "";
									if( repo2AttrNameToValListList != null && repo2AttrNameToValListList.size() > 0 ){
										
										Iterator<ArrayList<HashMap<String,String>>> repo2AttrNameToValListListIter = repo2AttrNameToValListList.iterator();
										ArrayList<?> variantValueList = null;
										HashMap<?,?> curPairMap = null;
										// Each combination's single-pair maps are merged into one
										// map, for example [{F_1=Red},{F_2=S}] becomes {F_1=Red,
										// F_2=S}.
										while( repo2AttrNameToValListListIter.hasNext() ){
											variantValueList = (ArrayList<?>) repo2AttrNameToValListListIter.next();
											if( variantValueList!=null && variantValueList.size() >0 ){
												HashMap<String,String> variantValueMap = new HashMap<String,String>();												
												for( int i=0;i< variantValueList.size(); i++ ){
													
														curPairMap = (HashMap<?, ?>)  variantValueList.get(i);
														curKey = "";
														curVal = "";
														if( curPairMap!=null && curPairMap.size() > 0 ){
														Iterator<?> tmpNameValPairIter = curPairMap.keySet().iterator();
														while( tmpNameValPairIter.hasNext() ){
															curKey = (String) tmpNameValPairIter.next();
															curVal = (String) curPairMap.get(curKey);
															variantValueMap.put(curKey, curVal);
														}
														}
														
													}
												 try{
													// getItemVariant returns the child item for this
													// combination; removing its id keeps it from
													// deletion. If the call throws, nothing is removed
													// for that combination and the error is only
													// printed.
													CustomRepositoryItem cItem = RepositoryDataFacade.getInstance().getItemVariant(bsession, masterRepo2Obj, itemData, variantValueMap, linkRelationship, additionalValueMap);
													
													if( oldItemIdMap.containsKey(cItem.getItemId())) 
														oldItemIdMap.remove(cItem.getItemId());
													
													// Validation runs only when the job asked for it,
													// using the target repository's catalog and detail
													// from the job settings.
													if(validateFlag){
														repo2BaseCatalog.validateItem(cItem, masterRepo2DetailObject, false, bsession);
													}
													
												  }catch( Exception ex ){
													ex.printStackTrace();
												  }
												  
													
											}
										}
										
									}
									// linked child items that no longer match a generated variant are removed
									if( oldItemIdMap.size() > 0 ){
										System.err.println("delete size = " + oldItemIdMap.size() );
										Iterator<CustomRepositoryItem> delItemIterator = oldItemIdMap.values().iterator();
										CustomRepositoryItem delItem = null;
										while( delItemIterator.hasNext() ){
											delItem = delItemIterator.next();
											try {
												// Each stale child is deleted on its own; a failed
												// delete is printed and the rest still go ahead.
												RepositoryItemFacade.getInstance().deleteItem(delItem, false, bsession);
												
											}catch( Exception deleteEx ){
												deleteEx.printStackTrace();
											}
										}
									}
									}catch (Exception ex) {
										ex.printStackTrace();
									}
									
									batchProcessed++;

									logger.log(Level.FINEST, "\t call generateVariant for the item " + itemData.getItemId() + " in " + " batchId " + batchId + " row # " + batchProcessed);
	
									try
									{
										logger.log(Level.FINEST, "\tadd item to batch item state table batchId=" + batchId);
										// Records the item as processed (status 1) in the batch
										// item state table; a store failure is logged at FINEST
										// and does not fail the batch.
										BbatchItemState batchItemState = new BbatchItemState();
										batchItemState.setJobId(jobIdValue);
										batchItemState.setBatchId(batchId);
										batchItemState.setItemId(itemData.getItemId());
										batchItemState.setStatus(new Long(1));
						  
										JobsFacade.getInstance().storeBatchItemState(batchItemState, bsession);
									}
									catch(CatalogException ex)
									{
										logger.log(Level.FINEST, "\terror add item to batch item state table batchId=" + batchId, ex);
									}
									
								}
								else
								{
									return false;
								}
							}
						
					}
						
					// After the loop: the batch time is logged, the batch count is added to the
					// job total in the settings, and the history object read from the settings is
					// stored under the shared lock.
					logger.log(Level.INFO, "\tupdate batch status counts batchId=" + batchId);
					
					logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - batchStartTime)));
					writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - batchStartTime)));
					
					flushLog();
					
	    				GenerateVariantsJobSetting.getInstance().updateGenerateVariantsHistoryCount(jobIdValue, batchProcessed);
					
					updateGenerateVariantsHistoryStatus();
				}
				else
				{
					return false;
				}
			}
			catch (CatalogException ex)
			{
				// Neither catch here stores a status; the error is logged, written to the job log
				// and wrapped.
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.generateVariants.failed", bsession) + ex.getMessage());
				result = false;
				
				writeLog(env.getMessageByLocale("catalog.generateVariants.failed", bsession));
				
		        Object args[] = {};
		        throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.generateVariants", args, ex, bsession);
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, env.getMessageByLocale("catalog.generateVariants.failed", bsession) + ex.getMessage());
			    	result = false;
						
					writeLog(env.getMessageByLocale("catalog.generateVariants.failed", bsession));
						
			        Object args[] = {};
			        throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.generateVariants", args, ex, bsession);
			}
                         finally
                            {
					// A failure to close the session is rethrown as a CatalogException, and under
					// Java rules an exception thrown in finally replaces any return value or
					// exception already in flight.
					logger.log(Level.INFO, "Exit batchId=" + batchId);
					
					try
					{
                                            if (chSession != null) {
                                                chSession.closeIfLocal();
                                            }
					}
					catch (Exception e)
					{	       
					    	logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
					
			       			Object args[] = {};
			       		
			       	    		throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.generateVariants", args, e, bsession);  
					}
		        }
		
			// Reached only after a full pass; result is never set to false on this path because
			// every failure path returns or throws first.
			return result;
		}
		else
		{
			return false;
		}
		
		}
		// Without a link relationship the batch has nothing to do; the image work happens in
		// finalize.
		return true;
	}
	
	/**
	 * Sets the final job status from the current one, runs the image script when needed, closes
	 * the log and deletes a temporary saved set. It returns the history object, which is stored
	 * here only before the script runs and not after the last status change, so the caller holds
	 * the final status.
	 */
	public BjobHistory generateVariantsFinalizeMultiThread(Long jobIdValue, BjobHistory theGenerateVariantsHistoryVO) throws CatalogException
	{
		logger.severe("Enter jobId=" + jobIdValue);
		
		masterDetailObject = GenerateVariantsJobSetting.getInstance().getMasterDetailObject(jobIdValue);
		boolean isTempSavedSet = GenerateVariantsJobSetting.getInstance().istempSavedSet(jobIdValue);
		generateVariantsHistoryVO = theGenerateVariantsHistoryVO;
		logFileWriter = GenerateVariantsJobSetting.getInstance().getLogFileWriter(jobIdValue);
		variantList = GenerateVariantsJobSetting.getInstance().getVariantList(jobIdValue);
		Long savedSetId = GenerateVariantsJobSetting.getInstance().getSavedSetId(jobIdValue);
		BlinkRelationship linkRelationship = GenerateVariantsJobSetting.getInstance().getLinkRelationship(jobIdValue);
		boolean isGenerateItemVariantsFlag = false;
		if( linkRelationship != null ){
			isGenerateItemVariantsFlag = true;
		}
		jobId = jobIdValue;
		int exitValue = 0;
		// A history without an id skips all status handling but still gets its log closed and its
		// temporary set removed.
		if(generateVariantsHistoryVO != null && generateVariantsHistoryVO.getJobHistoryId() != null)
		{
			      if(generateVariantsHistoryVO != null && generateVariantsHistoryVO.getStatus() != null)
			      {
			        // ABORT_ATTEMPT or ABORTED both end as ABORTED.
			        if(generateVariantsHistoryVO.getStatus().longValue() == EPIMConstants.GENERATE_VARIANTS_JOB_ABORT_ATTEMPT.longValue() || generateVariantsHistoryVO.getStatus().longValue() == EPIMConstants.GENERATE_VARIANTS_JOB_ABORTED.longValue())
			        {
					writeLog(env.getMessageByLocale("catalog.generateVariants.aborted", bsession));
					generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ABORTED);
			        }
			        else if(generateVariantsHistoryVO.getStatus().longValue() == EPIMConstants.GENERATE_VARIANTS_JOB_ERROR.longValue() || generateVariantsHistoryVO.getStatus().longValue() == EPIMConstants.GENERATE_VARIANTS_JOB_QUEUE.longValue())
			        {
					writeLog(env.getMessageByLocale("catalog.generateVariants.failed", bsession));
					generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ERROR);
			        }
			        else if(generateVariantsHistoryVO.getStatus().longValue() == EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED.longValue() || generateVariantsHistoryVO.getStatus().longValue() == EPIMConstants.GENERATE_VARIANTS_JOB_RUNNING.longValue()){
			        	
			        	if(!isGenerateItemVariantsFlag){
							// The EXECUTING_GENERATION status and a processing count of 0 are
							// stored before the script starts, so the history shows the script
							// phase from a zero count.
							generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_EXECUTING_GENERATION);
							generateVariantsHistoryVO.setProcessingCount(new Long(0));
							updateGenerateVariantsHistoryStatus();
						
							
							
							
							RegenerateDAMVariantHandler result = null;
							try
							{
								logger.severe("Preparing image generation job=" + jobIdValue);
								// process starts the script without waiting; the handler is kept
								// in the job settings so the running process can be reached by job
								// id.
								result = process(generateVariantsHistoryVO.getJobTypeCode(), savedSetId, variantList, jobId.longValue(), logFileWriter, generateVariantsHistoryVO.getFilename());

		        					GenerateVariantsJobSetting.getInstance().setRegenerateDAMVariantHandler(jobIdValue, result);
								
								logger.severe("Successfully sent generationjob="  + jobIdValue);
							}catch (Exception e){
								logger.severe("image generation call failed.", e);
								writeLog("image generation call failed. " + e.toString());
								// A launch failure forces exitValue to 1, so the job ends as ERROR
								// and the handler's own exit value is never read.
								exitValue = 1;
							}
							try
							{	
								if(result != null)
								{	    
						        	// waitFor blocks until the script exits or the watchdog kills
						        	// it; the handler's exit value is used only when the launch
						        	// succeeded.
						        	result.waitFor();
									if(exitValue==0) {
										exitValue = result.getExitValue();
									}
								}
								
								logger.severe("finished job"+ jobIdValue +" with exitCode=" + exitValue);
						    } 
						    catch (Exception e)
						    {
								// An interrupted or failed wait is logged only, and exitValue
								// keeps what it had, which is 0 after a successful launch.
								logger.severe("image generation call intererupt failed.", e);
						    } 
							writeLog("After  executing generation");
							try {
							// The stored job history is re-read and its counts and status are
							// copied into the in-memory object and the job settings; any failure
							// is ignored and the current values stay.
							BjobHistory updatedJobHistory = historyFacade.getJobHistory(jobIdValue, bsession);
							if (updatedJobHistory != null) {
								generateVariantsHistoryVO.setProcessingCount(updatedJobHistory.getProcessingCount());
								generateVariantsHistoryVO.setTotalItems(updatedJobHistory.getTotalItems());
								generateVariantsHistoryVO.setStatus(updatedJobHistory.getStatus());
								GenerateVariantsJobSetting.getInstance().updateGenerateVariantsHistoryStatusAndCount(jobIdValue, updatedJobHistory.getProcessingCount(), updatedJobHistory.getTotalItems(), updatedJobHistory.getStatus());
								
							}
							} catch (Exception e) {
								
							}
							// The copied status is replaced: exit code 0 means COMPLETED and
							// anything else means ERROR.
							if(exitValue==0){
								writeLog(env.getMessageByLocale("catalog.generateVariants.success", bsession));
								generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED);	
							}else{
								writeLog(env.getMessageByLocale("catalog.generateVariants.fail", bsession));
								generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ERROR);
							}
							
							
			        		}else{
			        			writeLog(env.getMessageByLocale("catalog.generateVariants.success", bsession));
			        			generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED);
			        		}
			        }else{
			        	// Any other status ends as COMPLETED.
			        	writeLog(env.getMessageByLocale("catalog.generateVariants.success", bsession));
			        	generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_COMPLETED);
			        }
			        
			        
			        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.generateVariants.processed", bsession), String.valueOf(generateVariantsHistoryVO.getProcessingCount()), String.valueOf(generateVariantsHistoryVO.getTotalItems())));
			      }
		}

		flushLog();
		
		closeLog();
		
		// Only sets made by the job method are deleted; a failed delete is printed and does not
		// change the returned history.
		if(isTempSavedSet && savedSetId != null){
				try {
						BsavedSet savedSet = SavedSetFacade.getNewInstance().getSavedSet(savedSetId, false, bsession );
						SavedSetFacade.getNewInstance().deleteSavedSet(savedSet, bsession );
				}catch( Exception ex ){
					ex.printStackTrace();				
				}
		}
		logger.severe("Exit jobId=" + jobIdValue);
		
		return generateVariantsHistoryVO;
	}
	
	/**
	 * Opens the history's log file under export.log.path with auto-flush, appending or truncating
	 * as asked. It returns null when the history has no log file name, and wraps an open failure
	 * in a CatalogException that carries the full path.
	 */
	protected PrintStream createLogWriter(boolean append) throws CatalogException
	{
		logger.log(Level.INFO, "Enter");
		
		PrintStream logFileWriter = null;
		
		if(generateVariantsHistoryVO != null && generateVariantsHistoryVO.getLogfile() != null && generateVariantsHistoryVO.getLogfile().length() > 0)
		{
			String logPath = env.getConfig("export.log.path");
			
			String logFileFullPath = FileUtility.getValidPathString(logPath) + generateVariantsHistoryVO.getLogfile();
			
			logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
			try
			{
				FileOutputStream out = new FileOutputStream(logFileFullPath, append);
				logFileWriter = new PrintStream(out, true);
			}
			catch(IOException ioe)
			{
				Object args[] = {logFileFullPath};
				throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.setLogFile", args, ioe, bsession); 
			}
		}
		
		logger.log(Level.INFO, "Exit");
		
		return logFileWriter;
	}
	
	
	/**
	 * Returns an empty string when no repository detail has been loaded yet, so message formatting
	 * never receives null.
	 */
	public String getRepositoryName()
	{
		if(masterDetailObject != null)
		{
			return masterDetailObject.getMasterRepository().getName();
		}
		return "";
	}	
	
	/**
	 * The log methods synchronize on this engine instance; after closeLog the field is still set,
	 * and PrintStream records errors in its error flag rather than throwing, so later writes to
	 * the closed stream do not fail.
	 */
	protected synchronized void writeLog(String msg)
	{
		if(logFileWriter != null)
		{
			logFileWriter.println(msg);
		}		
	}
	
	protected synchronized void flushLog()
	{
		if(logFileWriter != null)
		{
			logFileWriter.flush();
		}		
	}
	
	protected synchronized void closeLog()
	{
		if(logFileWriter != null)
		{
			logFileWriter.close();
		}		
	}
	
	/**
	 * Asks the job store whether the job was asked to abort; on true it also sets ABORT_ATTEMPT in
	 * memory, but does not store it. Any exception is printed and counts as no abort.
	 */
	protected boolean checkAbortStatus() 
	{
		logger.log(Level.FINE, "check abort status");
		
		boolean abort = false;
		try
		{
			if(generateVariantsHistoryVO != null && generateVariantsHistoryVO.getBjob() != null && generateVariantsHistoryVO.getBjob().getJobId() != null)
			{
				abort = JobsFacade.getInstance().checkAbortStatus(generateVariantsHistoryVO.getBjob().getJobId());
				
				if(abort)
				{
					generateVariantsHistoryVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_ABORT_ATTEMPT);
				}
			}
			
			logger.log(Level.FINE, "check abort status=" + abort);
		} 
		catch (Exception ex) 
		{	
			ex.printStackTrace();
		}
		
		return abort;
	}
	
		/**
		 * Stores the history under the static lock and replaces the field with the returned copy;
		 * without a history id it does nothing. Store errors are wrapped with their own message
		 * code.
		 */
		protected void updateGenerateVariantsHistoryStatus() throws CatalogException 
	{
		try 
		{        
			synchronized (historyLock)
			{
				if(generateVariantsHistoryVO != null && generateVariantsHistoryVO.getJobHistoryId() != null)
				{
						generateVariantsHistoryVO = HistoryFacade.getInstance().storeJobHistory(generateVariantsHistoryVO, bsession);
				}
			}
		}
		catch(CatalogException ex) 
		{
			Object args[]={};
			throw new CatalogException(CatalogGenerateVariantsEngine.CATALOG_GENERATE_VARIANTS_COMPONENT, "catalog.error.generateVariants.updateGenerateVariantsHistoryStatus", args, ex, bsession);
		}
	}
	
	/**
	 * Prepares a value for delimited text output: row delimiters become the replacement text, and
	 * a value holding the field separator or the text qualifier is wrapped in qualifiers with
	 * inner qualifiers doubled. With the defaults, a,b becomes "a,b" and say "hi" becomes "say
	 * ""hi""". The configured strings go through replaceAll, so they are read as regular
	 * expressions.
	 */
	public static String format(Object obj)
	{
		String returnText = "";
		
		if (obj != null && obj.toString().length() > 0)
		{			
				returnText = obj.toString().replaceAll(rowDelimeter, rowDelimeterReplace);
		    
		    int fsIndex = returnText.indexOf(fieldSeparator); 
		    int tqIndex = returnText.indexOf(textQualifier);

		    if(fsIndex >= 0 || tqIndex >= 0)
		    {
		    	returnText = textQualifier + returnText.replaceAll(textQualifier, textQualifier + textQualifier) + textQualifier;
		    }
		}
		return returnText;
	}
	
	/**
	 * Returns the value's text unchanged, or an empty string for null or empty text, with none of
	 * the quoting that format applies.
	 */
	public static String formatExcel(Object obj)
	{
		String returnText = "";
		
		if (obj != null && obj.toString().length() > 0)
		{
			returnText = obj.toString();
		}
		return returnText;
	}
	

	

	
	/**
	 * Returns the raw string value, with no prefix and no type conversion.
	 */
	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData) throws Exception
	{
		return getItemDataVal(attrKey, itemData, null, null);
	}
	
	/**
	 * Same as the full method with an empty prefix; a null dataType still returns the raw string.
	 */
	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData, String dataType) throws Exception
	{
		return getItemDataVal(attrKey, itemData, dataType, "");
	}	
	
	
	/**
	 * Reads the value stored under prefix + "F_" + attrKey, for example prefix "P" and key 12 give
	 * "PF_12". A null dataType returns the raw string; otherwise a blank value gives null and the
	 * rest is converted by type name. Unknown type names give null, and parse errors such as an
	 * INTEGER value of "1.5" throw NumberFormatException to the caller.
	 */
	public static Object getItemDataVal(Long attrKey, CustomRepositoryItem itemData, String dataType, String prefix) throws Exception
	{
			
	      
		Object retVal = null;
		if (attrKey != null)
		{
			if (prefix == null)
			{
				prefix = "";
			}
	
			String key = prefix + "F_" + String.valueOf(attrKey);
	
			if (itemData.getItemMap().containsKey(key))
			{
				CustomFormatAttrValue valObj = itemData.getItemMap().get(key);
				if (valObj != null)
				{
		
					if (dataType == null)
					{
						retVal = valObj.getValue();
					} 
					else
					{
						if(valObj.getValue() == null || valObj.getValue().trim().length() == 0)
						{
							retVal = null;
						}
						else
						{
		                     // Any type name containing CHAR, such as VARCHAR or nchar, returns
		                     // the string as is.
		                     if (dataType.toUpperCase().indexOf("CHAR") >= 0)
		                     {
		                          retVal = valObj.getValue();
		                     }
		                     else if (dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP"))
		                     {
		                          retVal = DateUtility.getDateValue(valObj.getValue());                                
		                     }
		                     else if (dataType.equalsIgnoreCase("INTEGER"))
		                     {
		                          retVal = new Integer(valObj.getValue());
		                     }
							else if (dataType.equalsIgnoreCase("BOOLEAN"))
		                     {
		                          // new Boolean gives true only for "true" in any case; every
		                          // other text, such as "yes" or "1", gives false.
		                          retVal = new Boolean(valObj.getValue());
		                     }
		                     else if (dataType.equalsIgnoreCase("BIGINT"))
		                     {
		                          retVal = new BigInteger(valObj.getValue());
		                     }
		                     else if (dataType.equalsIgnoreCase("DECIMAL") || dataType.equalsIgnoreCase("CURRENCY"))
		                     {
		                          retVal = new Double(valObj.getValue());
		                     }
		               }
					}
				}
			}
		}
		
		return retVal;
	}
	
	
	/**
	 * Map-based variant: looks up "F_" + attrKey with no prefix and returns the raw string, or
	 * null when the key or its value is missing.
	 */
	public static Object getItemDataVal(Long attrKey, HashMap<String, CustomFormatAttrValue> itemData) throws Exception
	{
		Object retVal = null;
		if (attrKey != null)
		{
	
			String key = "F_" + String.valueOf(attrKey);
	
			if (itemData.containsKey(key))
			{
				CustomFormatAttrValue valObj = itemData.get(key);
				if (valObj != null)
				{
					retVal = valObj.getValue();
				}
			}
		}
		return retVal;
	}
	


	/**
	 * Reads a field by name through reflection; getDeclaredField searches only the runtime class
	 * itself, so a field inherited from a superclass raises NoSuchFieldException.
	 */
	public Object getPrivateAttribute(Object containingClass, String fieldToGet)
	        throws NoSuchFieldException, IllegalAccessException
	    {
	        Field declaredField = containingClass.getClass().getDeclaredField(fieldToGet);
	        declaredField.setAccessible(true);
	        Object get = declaredField.get(containingClass);

	        return get;
	    }
	
	
	
	   /**
	    * Builds and starts the external image script without waiting, and returns its result
	    * handler. Script output is pumped into ps, which also receives the header lines, so ps
	    * must not be null. Bad setup (an unknown job type, "43" with no variants, or a missing
	    * script file) raises IOException.
	    */
	   public RegenerateDAMVariantHandler process(String jobTypeCode, Long savedSetId, ArrayList<String> variants, long jobIdValue,  PrintStream ps, String outputFileName) throws IOException
	    {
		logger.info("[ImageGeneration:process] - The image generation started ...");
		
		
		
		ps.println("");
		ps.println("Executing image variant script");
		ps.println("");
		
		ExecuteWatchdog watchdog = null;
		String varaintList = "";
		
		String cmdScript = null;
		// Archive path for the report types: the output folder plus the history file name; "43"
		// does not use it.
		String fullPathDirToZip =  FileUtility.getValidPathString(outputPath)+outputFileName; 

		// Type codes "44" and "45" select the report script and "43" the regenerate script; any
		// other code leaves cmdScript null, which is rejected by the check below.
		if( jobTypeCode.equals("44"))
		{
			cmdScript = ImageReportCmdScript;
		}else if( jobTypeCode.equals("45") )
		{
			cmdScript = ImageReportCmdScript;						
		}else if ( jobTypeCode.equals("43") )				
		{
			fullPathDirToZip =null;
			cmdScript = ImageRegenerateCmdScript;
			// Variant names are joined with commas and no trailing comma, so ["thumb","large"]
			// gives "thumb,large".
			if( variants!=null && variants.size() >0 ){
				for(int i=0;i<variants.size();i++){
					if( i >0 ){
						varaintList += ",";
					}
					varaintList += variants.get(i);
				}
			}else {
					    throw new IOException("[ImageGeneration:process] Not a variants defined");
			}
		}
		    logger.info("[ImageGeneration:process] - cmdScript ..."+cmdScript);
			logger.info("[ImageGeneration:process] - savedSetId ..."+ savedSetId);
			logger.info("[ImageGeneration:process] - varaintList ..."+ varaintList);
			logger.info("[ImageGeneration:process] - fullPathDirToZip ..."+fullPathDirToZip);
			logger.info("[ImageGeneration:process] - jobId ..."+ jobIdValue);
			
        if( cmdScript == null || cmdScript.length() == 0  )
        {	
        		logger.severe("[ImageGeneration:process] Not a valid path to executable = "+cmdScript);        	 
           throw new IOException("[ImageGeneration:process] Not a valid path to executable = "+cmdScript);
        }
        
        
        // The existence check is wrapped so that any failure, such as a security error from File,
        // is reported as the same IOException with the cause attached.
        try{
        	File cmdFile = new File(cmdScript);
        	if( !cmdFile.exists() ){
        		logger.severe("[ImageGeneration:process] Not a valid path to executable = "+cmdScript);        	 
                throw new IOException("[ImageGeneration:process] Not a valid path to executable = "+cmdScript);
        	}
        	
        }catch(Exception ex ){
        	logger.severe("[ImageGeneration:process] Not a valid path to executable = "+cmdScript);        	 
            throw new IOException("[ImageGeneration:process] Not a valid path to executable = "+cmdScript,ex);
        }
        
        
        
        // Argument order per type: "44" gets path, job id and "-1"; "45" gets path, job id and the
        // saved set id when present; "43" gets the variant list, job id and the saved set id when
        // present. By default addArgument quotes values that contain spaces.
        CommandLine commandLine = new CommandLine(cmdScript);
        if( jobTypeCode.equals("44"))
        {
        commandLine.addArgument(fullPathDirToZip);
        commandLine.addArgument( ""+jobIdValue);
        commandLine.addArgument( "-1");
        }else if( jobTypeCode.equals("45") )
        {
            commandLine.addArgument(fullPathDirToZip);
            commandLine.addArgument( ""+jobIdValue);
            if( savedSetId!=null ){
            	commandLine.addArgument(""+savedSetId);
            }
        	}else if ( jobTypeCode.equals("43") )				
        	{
        		commandLine.addArgument(varaintList);
                commandLine.addArgument( ""+jobIdValue);
                 if( savedSetId!=null ){
                	 commandLine.addArgument(""+savedSetId);
                 }
        	}
				
     
     Executor executor = new DefaultExecutor();
     // Commons Exec treats the value set here as the successful exit code; any other exit code is
     // reported to the result handler through onProcessFailed.
     executor.setExitValue(1);
     
     

     long cmdTimeout = 0;
     
     try
     {
    	 // The timeout is in milliseconds, so "600000" gives ten minutes; a value that is not a
    	 // number logs an error and stays 0.
    	 cmdTimeout = Long.parseLong(cmdTimeoutStr);
     }
     catch (NumberFormatException e)
     {
    	 logger.severe("[ImageGeneration:process] Not a valid number cmdTimeoutStr = "+cmdTimeoutStr);  
     }
     
     // Both branches install a watchdog, the second with an infinite timeout, so the handler can
     // always ask whether the process was killed and doDestroyProcess always has something to
     // stop.
     if (cmdTimeout > 0)
     {
    	logger.info("[ImageGeneration:process] - cmdTimeout = "+cmdTimeout);
	 	watchdog = new ExecuteWatchdog(cmdTimeout);
	 	executor.setWatchdog(watchdog);
     }
     else
     {
	    logger.info("[ImageGeneration:process] - no cmdTimeout (infinite)"); 
    	watchdog = new ExecuteWatchdog(ExecuteWatchdog.INFINITE_TIMEOUT);
	 	executor.setWatchdog(watchdog);
     }
	 logger.info("[ImageGeneration:process] - set watchdog");
     RegenerateDAMVariantHandler resultHandler = new RegenerateDAMVariantHandler(watchdog);

 	 logger.info("[ImageGeneration:process] - set print stream");
     // With a single stream, PumpStreamHandler sends both the script's standard output and its
     // error output into ps, which is the job log file when called from finalize.
     PumpStreamHandler streamHandler = new PumpStreamHandler(ps);
     // Registers a JVM shutdown hook that destroys the script process if the server stops while it
     // is running.
     ShutdownHookProcessDestroyer  processDestroyer = new ShutdownHookProcessDestroyer();
     executor.setStreamHandler(streamHandler);
     executor.setProcessDestroyer(processDestroyer);

	 logger.info("[ImageGeneration:process] - execute");
     // With a result handler, execute returns at once and the process runs on its own thread;
     // finalize later calls waitFor on the returned handler.
     executor.execute(commandLine, resultHandler);
     return resultHandler;
	 
    }

   /**
    * Inner, non-static class, so each handler keeps a reference to the engine that created it; it
    * logs the outcome and can stop the process.
    */
   public class RegenerateDAMVariantHandler extends DefaultExecuteResultHandler
   {
   	  private ExecuteWatchdog watchdog;
   	
       public RegenerateDAMVariantHandler(ExecuteWatchdog watchdog)
       {
           this.watchdog = watchdog;
       }

       @Override
       public void onProcessComplete(int exitValue)
       {
           // The superclass call records the exit value and marks the handler complete, which
           // releases waitFor; the override then only adds logging.
           super.onProcessComplete(exitValue);
           logger.fine("[ImageGeneration:resultHandler] - The image generation was successfully processed ...");        
       }

       @Override
       public void onProcessFailed(ExecuteException e)
       {
           // The superclass keeps the exception and its exit value, so getExitValue still returns
           // the script's code; killedProcess tells a watchdog timeout apart from an ordinary
           // failure.
           super.onProcessFailed(e);
           if(watchdog != null &&  watchdog.killedProcess()){
           		logger.severe("[ImageGeneration:resultHandler] - The image generation process timed out");
  		    } else{
           	logger.fine("[ImageGeneration:resultHandler] - The image generation process failed to do : " + e.getMessage() );
           }
       } 
       
       /**
        * Stops the running process through its watchdog.
        */
       public void doDestroyProcess(){
	      if( watchdog!=null ) 
	   	   watchdog.destroyProcess();
       }
   }
	/**
	 * Builds the cartesian product of the item's variant values. Each attribute's value is split
	 * into parts and every combination built so far is extended with each part, so Color
	 * "Red,Blue" and Size "S" give [[{F_1=Red},{F_2=S}],[{F_1=Blue},{F_2=S}]]. The count of
	 * combinations is the product of the part counts, and attributes come in HashMap order. On an
	 * exception it returns the combinations finished up to the last fully processed attribute.
	 */
	private static ArrayList<ArrayList<HashMap<String,String>>> getRepo2AttrNameToValListList(HashMap<String,BformatAttr> repo1VariantAttrMap
			,CustomRepositoryItem itemData) {
		
	
		ArrayList<ArrayList<HashMap<String,String>>> repo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String,String>>>();
		BformatAttr repo1VariantAttr = null;
		String repo1VariantVal = "";
		String variantName = "";
        try {
				
			Iterator<BformatAttr> iterator = repo1VariantAttrMap.values().iterator();
			while( iterator.hasNext()){
				repo1VariantAttr = iterator.next();
				repo1VariantVal= itemData.getDataByFormatAttrName(repo1VariantAttr.getName());					
				variantName = repo1VariantAttr.getName();
				if( repo1VariantVal ==null ){
					repo1VariantVal = "";
				}												
				String delim = ",";
				// Repeatable attributes split on their own repeat separator; all others split on a
				// comma.
				if( repo1VariantAttr.getRepeatableInd() != null && repo1VariantAttr.getRepeatableInd() >0 ){
					delim = repo1VariantAttr.getRepeatSeparator();
				}
																		
				Vector<String> splitVals = StringUtils.parseString(repo1VariantVal , delim, null);
				// An empty or missing value still contributes one empty part, so one blank
				// attribute never wipes out the whole product.
				if( splitVals.size() <=0 ){
					splitVals.add("");
				}
				// combine every value of this attribute with each combination built so far
				ArrayList<ArrayList<HashMap<String,String>>> tempRepo2AttrNameToValListList = new ArrayList<ArrayList<HashMap<String,String>>>();											
				for( String repo2VariVal : splitVals){
					System.err.println( " repo2VariVal = " + repo2VariVal + " repo1VariantVal = "+ repo1VariantVal + " variantName = " + variantName);
					// The first attribute seeds one single-pair list per part; later attributes
					// copy each existing list and append their pair to the copy, so earlier lists
					// are never changed.
					if( repo2AttrNameToValListList.size() >0 ){
						ArrayList<HashMap<String,String>> curAttrList = null;
						for(int k=0;k<repo2AttrNameToValListList.size();k++){
							curAttrList = repo2AttrNameToValListList.get(k);
							ArrayList<HashMap<String,String>> nameToValList = new ArrayList<HashMap<String,String>>();
							nameToValList.addAll(curAttrList);
							HashMap<String,String> nameValPairMap = new HashMap<String,String>();
							nameValPairMap.put("F_"+repo1VariantAttr.getFormatAttrId().toString(),repo2VariVal); 
							nameToValList.add( nameValPairMap  );
							tempRepo2AttrNameToValListList.add(nameToValList);
						}
						
					}else{
						ArrayList<HashMap<String,String>> nameToValList = new ArrayList<HashMap<String,String>>();
						HashMap<String,String> nameValPairMap = new HashMap<String,String>();
						nameValPairMap.put("F_"+repo1VariantAttr.getFormatAttrId().toString(),repo2VariVal); 
						nameToValList.add( nameValPairMap  );
						tempRepo2AttrNameToValListList.add(nameToValList);
					}
				}
				// The old list is cleared only once the new one is complete; clearing does not
				// touch the copies, which hold their own pair lists.
				repo2AttrNameToValListList.clear();
				repo2AttrNameToValListList = tempRepo2AttrNameToValListList;	
			}
			
			return repo2AttrNameToValListList;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return repo2AttrNameToValListList;
	}
		
	
	/**
	 * Returns true at the first variant attribute whose value is neither null nor empty; a read
	 * error is printed and that attribute counts as empty.
	 */
	private static boolean 	hasAtLeastOneValDefined(HashMap<String,BformatAttr> repo1VariantAttrMap,CustomRepositoryItem itemData) {
		BformatAttr repo1VariantAttr = null;
		String repo1VariantVal = "";
		Iterator<BformatAttr> iterator = repo1VariantAttrMap.values().iterator();
		while( iterator.hasNext()){
			repo1VariantAttr = iterator.next();
	        try{
	        	repo1VariantVal = itemData.getDataByFormatAttrName(repo1VariantAttr.getName());
	        	System.err.println(" name = " + repo1VariantAttr.getName()+ " vale = "+ repo1VariantVal);
	        	if (repo1VariantVal!=null && !repo1VariantVal.equals("") )
	        	{
	        		return true;
	        	}
	        }catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	        return false;
	}
	
	/**
	 * Creates a temporary shared saved set owned by the session user for the repository, then
	 * pages through the search results with PAGE_SIZE windows and adds each page's ids. Errors are
	 * printed and the set object is returned as it stands, possibly not stored or only partly
	 * filled.
	 */
	private static BsavedSet createTempSavedSet(MasterRepositoryObject repoDetailObj, BaseCatalog baseCatalog, BsavedSet savedSet, BtextSearchConfig tsConfig,
			String savedSetName, String savedSetDesc, Bsession bsession, Session session )
	{

			BsavedSet bss = new BsavedSet();
			try
			{
				ArrayList<Long> repoIdList = new ArrayList<Long>();
				
				if (repoDetailObj != null)
				{
					repoIdList.add(repoDetailObj.getMasterRepository().getMasterRepositoryId());   
				}
				
				bss.setBuser(bsession.getBuser());
				bss.setSharedInd(new Long(1));
				bss.setName(savedSetName);
				bss.setDescription(savedSetDesc);
				bss.setTemporaryInd(new Long(1));

				bss = SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList,
							bsession);

				int startRow = 1;
				int endRow = PAGE_SIZE;

				// This query form takes a single text search config, where the job method passes a
				// list.
				CustomRepositoryItemList repoList = CatalogExportEngine.repositoryDataFacade.getItemIdList(repoDetailObj, baseCatalog, savedSet, null, tsConfig, null, true, startRow, endRow, bsession);
				long totalItems = 0;
	
				if(repoList != null && repoList.getTotalRows() != null && repoList.getTotalRows() > 0)
				{
					totalItems = repoList.getTotalRows();

					while (repoList != null && startRow <= totalItems)
					{
						ArrayList<Long> itemIdList = repoList.getItemsIdList();

						if (itemIdList != null && itemIdList.size() > 0)
						{
							SavedSetFacade.getNewInstance().addItemsToSavedSet(itemIdList,
									bss.getSavedSetId(), bsession);
						}

						// Same window step as the job's paging loop: with PAGE_SIZE 50, rows 1-50
						// become 51-100, and the loop ends once startRow passes the total.
						startRow = endRow + 1;
						endRow = startRow + PAGE_SIZE - 1;

						repoList = repositoryDataFacade.getItemIdList(repoDetailObj, baseCatalog, savedSet, null, tsConfig, null, true, startRow, endRow,
								bsession);
					}
				}


			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
		return bss;
	}

}
