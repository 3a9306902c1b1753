package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ExportJobSetting;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrLanguage;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.BaseExternalExportFunction;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.EventHandlerProfile;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import jxl.write.WritableWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * The class responsible for the task of exporting catalog items.
 * 
 */

public class CatalogExportEngine
{
   protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "WINDOWS-1251");
   
   /**
    * Static fields initialise in textual order, so env must stay above outputPath and PAGE_SIZE,
    * which read their config through it.
    */
   protected static EnvironmentManager env = EnvironmentManager.getInstance();

   protected static EPIMLogger logger = CatalogExportEngine.logManager.getLogger("com.mitevan.epim.io");
   
   protected static String outputPath = env.getConfig("export.output.path");

   /**
    * Parsed once when the class loads, so a non-numeric catalog.page.size fails class
    * initialisation rather than a single job.
    */
   protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size" , "50"));
   
   protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();
   protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();
   protected static JobsFacade jobsFacade = JobsFacade.getInstance();
   
   //The export history object stores the state of
   //in-progress export job, summary information, as well
   //as finish status info.
   protected BjobHistory exportHistoryVO;
   
   //Contains information about the user session
   //that launched the export job.
   protected Bsession bsession;

   //Contains logical representation of the
   //repository on which this job is acting.
   protected MasterDetailObject masterDetailObject;

   // Contains all data filtering information
   protected BuserPreference bUserPreference = null;
   
   //Defines which attributes to include in export
   private String[] projectionList;
   private Long projectionFlag;
   
   private Long jobId;

   //Contains the logical representations of all
   //attributes that are involved in the export
   //operation.
   protected ArrayList<CustomFormatAttrLanguage> exportAttributeList = null;

   //Controls whether Item_State field gets
   //included in the export or not.
   protected boolean exportItemStateField = true;
   
   //Attribute security information for the
   //above exportAttributeList
   protected HashMap<Long, AttrSecurityObject> attributeSecurityMap = null;

   //For each export job, a corresponding physical
   //log file is also created.  This Writer object
   //writes data to that log file.
   protected PrintWriter logFileWriter = null;
 
   //Depending on according to which export format
   //was selected, this variable can contain an open
   //file to the proper text-based export file, as
   //selected by the user.
   protected PrintWriter exportFileWriter = null;
   
   //Used to export link records.
   protected HashMap<BlinkRelationship, PrintWriter> exportLinksFileWriterMap = null;
   
   //This is used for the case where Excel format
   //was selected
   protected WritableWorkbook exportExcelFileWriter = null;
   
   protected SXSSFWorkbook exportExcel2007FileWriter = null;
   
   protected String dbOutputTableName = null; 
   
   //This encodes the export file format to use for
   //the export.  0=delimited flat file (csv) 1=Excel
   //2=XML 3=database table 4=Excel 2007 9=JSON
   protected int exportFileFormat = 0;
   
   protected String pendingRequestAsOfDate = null;
   
   // Used by the multi-threaded export
   protected Bprofile profile;
   protected BaseCatalog baseCatalog;

   protected String attachmentIndicator="0";
   
   protected String exportFileName = "exportFileName";
   private SessionFactory factory;

   
   public boolean exportMultiThreadJob(BjobHistory theBexportHistory, BuserPreference theBuserPreference, String whereClauseTextSearch, ArrayList<BtextSearchConfig> tscList, BsavedSet savedSet, BpendingRequest pendingRequest, 
   								String[] projectionList, Long projectionFlag, String attachmentInd, int exportFormat, String pendingRequestAsOfDate, BlinkRelationship linkRel, String taxonomyNodeValue,
   								String includeExtendedAttrsInd, String separateDynAttrsInd, int encodingOption, String language, int streamOrLocalFlag, boolean createZipFileFlag) throws CatalogException
   {
      logger.log(Level.INFO, "Enter");
      boolean result = true;
      long jobStartTime = System.currentTimeMillis();
      // A missing job or job id throws before any session, connection or file is opened, so the
      // finally cleanup does not run for this case.
      if (theBexportHistory == null || theBexportHistory.getBjob() == null || theBexportHistory.getBjob().getJobId() == null)
      {
         result = false;
         Object[] vargs = {};
         throw new CatalogException("catalog.export", "catalog.error.export", vargs, bsession);
      }
      else
      {
         CustomHibernateSession chSession = null;
         JMSConnectionCustomObj jmsConnectionCustomObj = null;
         CustomDbConnection customConnection = null;      
         try
         {
            factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            this.projectionList = projectionList;
            this.projectionFlag = projectionFlag;
            this.exportHistoryVO = theBexportHistory;
            this.bUserPreference = theBuserPreference;
         
            this.exportFileFormat = exportFormat;
            this.attachmentIndicator = attachmentInd;
            this.pendingRequestAsOfDate = pendingRequestAsOfDate;
            HashMap<String, PrintWriter> taxNodeExportFileMap = null;
            // The history object is marked running before any of the setup steps that can abort or
            // fail.
            exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_RUNNING);
               
            // Get the master repository information using the
            // repository ID
            jobId = theBexportHistory.getBjob().getJobId();
            logger.log(Level.FINE, "Initialize export job settings");

            masterDetailObject = repositoryFacade.getMasterDetail(exportHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(), bsession);
            String languageName = null;
            String langExt = null;
            Blanguage lang= null;

            if (language !=null)
            {
               AdminFacade adminFacade = AdminFacade.getNewInstance();
               // The language argument is an id string; a non-numeric value throws
               // NumberFormatException, which the generic handler rethrows as a CatalogException.
               lang = (Blanguage)adminFacade.getLanguage(new Long(language), bsession);
               if (lang !=null)
               {
                  languageName = lang.getName();
                  langExt = lang.getExtension();
               }
            }
            // Fills exportAttributeList, which the snapshot check on the next line reads, so the
            // two calls must stay in this order. lang may be null when no language id was given or
            // none matched.
            populateAttributeList(lang); 
  
            boolean allSnapshotColumns = determineIfAllSnapshotCols(exportAttributeList, masterDetailObject);
            HashMap<Long, ArrayList<BpendingRequest>> pendingRequestList = jobsFacade.findAnyPendingRequests(jobId, bsession);
            ArrayList<BpendingRequest> prList = null;
            Long jobObjectSetId = null;
            
            if (pendingRequestList !=null && pendingRequestList.size() > 0)
            {
               prList = new ArrayList<BpendingRequest>();
               Iterator<Long> josIter = pendingRequestList.keySet().iterator();
               // After the loop prList and jobObjectSetId hold the entry the iterator visited
               // last.
               while (josIter.hasNext())
               {
                  jobObjectSetId = josIter.next();
                  prList = pendingRequestList.get(jobObjectSetId);
               }
            }         
            
            // Runs before any log or export writer is created here; the resulting encoding is also
            // stored with the job settings later.
            setEncoding(encodingOption);
            logFileWriter = createLogWriter(true);
            recordExportOptions(logFileWriter, theBexportHistory.getBjob(), theBuserPreference, whereClauseTextSearch, tscList, 
            					savedSet, pendingRequest, projectionList, projectionFlag, attachmentInd, exportFormat, 
            					pendingRequestAsOfDate, linkRel, taxonomyNodeValue, includeExtendedAttrsInd, encodingOption, 
            					separateDynAttrsInd, allSnapshotColumns, languageName, pendingRequestList, bsession);
            // Excel, Excel 2007 and database output take priority, so a taxonomy node only shapes
            // the file name for the text formats. Any format code other than 2 or 9 gets the csv
            // extension.
            if(exportFileFormat == 1){
               exportExcelFileWriter = createExcelExportWriter();
            }
            else if(exportFileFormat == 4){
               exportExcel2007FileWriter = createExcel2007ExportWriter();
            }
            else if(exportFileFormat == 3){
               dbOutputTableName = createDbOutputTableName();
               // For database output the history filename holds the output table name.
               exportHistoryVO.setFilename(dbOutputTableName);
            }
            else if (taxonomyNodeValue != null && taxonomyNodeValue.length() > 0)
            {
               // Drops the last four characters of the history filename, e.g. "items.csv" becomes
               // "items". A null or shorter name throws here and surfaces as a CatalogException
               // from the generic handler.
               exportFileName = exportHistoryVO.getFilename().substring(0, exportHistoryVO.getFilename().length() - 4);
            
               String fileExt = "csv";
               if(exportFileFormat == 2)
                  fileExt = "xml";
               if(exportFileFormat == 9)
                  fileExt = "json";

               exportFileWriter = createExportWriter(taxonomyNodeValue + "." + fileExt);
            }
            else
            {
               exportFileWriter = createExportWriter();
            }

            exportLinksFileWriterMap = createExportLinksWriterMap(exportHistoryVO);            

            // profile and baseCatalog must be set before the item query below, which takes
            // baseCatalog.
            profile = masterDetailObject.getMasterRepository().getBprofile();
            baseCatalog = CatalogFactory.getInstance().getCatalog(profile.getFormatTypeCode(), bsession);            
         
            initializeExportSettings();

            if (checkAbortStatus())
            {
               logger.log(Level.FINE, "abort after updating history status");            
               updateExportHistoryStatus();
               return false;
            }
            
            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.start", bsession), 
               Calendar.getInstance().getTime(), getRepositoryName()));               
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.start", bsession), 
               Calendar.getInstance().getTime(), getRepositoryName()));
            

            // Abort checks sit between the costly steps; each records EXPORT_JOB_ABORT_ATTEMPT,
            // saves the history and returns false without throwing.
            if (checkAbortStatus())
            {
               logger.log(Level.FINE, "abort after updating history status");
               exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);            
               updateExportHistoryStatus();
               return false;
            }
            boolean addBaseObjectType = true;
            
            int startRow = 1;
            int endRow = PAGE_SIZE;
            SortCriteria singleSort = null;
            boolean returnQueryStringOnly = true;
            
            CustomRepositoryItemList repoList = repositoryDataFacade.getItemIdList(masterDetailObject, baseCatalog, savedSet, prList, tscList, singleSort, addBaseObjectType, startRow, endRow, bsession, returnQueryStringOnly);
               
      
            // The item query may have left a cursor open, so it is closed before returning; a
            // failure to close is ignored so the abort still returns false.
            if (checkAbortStatus())
            {
               logger.log(Level.FINE, "abort after updating history status");
               exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ABORT_ATTEMPT);            
               updateExportHistoryStatus();
               try
               {
                  logger.log(Level.INFO, "close cursor");
                  repositoryDataFacade.closeOpenCursor(bsession);
               }
               catch(CatalogException cex)
               {
                  // do nothing
               }
               return false;
            }
            // An empty result still counts as a completed job: the log and file are flushed and
            // closed, the filename is cleared, and with createZipFileFlag the directory outputPath
            // + exportFileName is deleted. The method still returns false.
            if (repoList == null || repoList.getTotalRows() == null || repoList.getTotalRows()<=0)
            {
               exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_COMPLETED);            
               writeLog(env.getMessageByLocale("catalog.export.success", bsession));
               writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.processed", bsession), 
                     String.valueOf(exportHistoryVO.getProcessingCount()) , String.valueOf(exportHistoryVO.getTotalItems())));
               logger.log(Level.FINE, "flush log");
               flushLog();
               flushExportFile(exportFileWriter);
               logger.log(Level.FINE, "close log");
               closeLog();
               closeExportFile(exportFileWriter);
               // Built from exportFileName before the history filename is cleared, so the path
               // does not depend on the history record.
               String fullPathDirToZip = FileUtility.getValidPathString(outputPath) + FileUtility.getValidPathString(exportFileName);
               exportHistoryVO.setFilename(null);
               updateExportHistoryStatus();

               if (createZipFileFlag)FileUtility.deleteFile(fullPathDirToZip);
               result = false;
            }
            else
            {
               BformatAttr dynamicAttr=null;
               // Only the exact string "1" enables this; null or any other value leaves
               // dynamicAttr null.
               if (separateDynAttrsInd != null && separateDynAttrsInd.equals("1"))
               {
                  dynamicAttr = checkForDynamicAttributes();
               }
               ArrayList<String> additionalColumns = null;
               BaseExternalExportFunction ehp  = getExternalExportClass();
               if (ehp !=null)
               {
                  String repoName = masterDetailObject.getMasterRepository().getName();
                  String userPrefName = (bUserPreference != null ? bUserPreference.getName() : null);
                  additionalColumns = ehp.doExtraHeader(repoName, userPrefName, pendingRequestAsOfDate, bsession);
               }
               HashMap<Long, String> extendedAttrColumns = null;
               // Extended attribute columns need both the "1" flag and a non-empty taxonomy node
               // value.
               if (includeExtendedAttrsInd != null && includeExtendedAttrsInd.equals("1") && taxonomyNodeValue != null && taxonomyNodeValue.length() > 0)
               {
                  ArrayList<String> nameList = repositoryDataFacade.getExtendedAttrNameList(masterDetailObject, linkRel, taxonomyNodeValue, bsession);
                  extendedAttrColumns = setUpExtendedAttrColumnsMap(nameList);
               }
               // Set before the history update so the first saved running status carries the item
               // count.
               exportHistoryVO.setTotalItems(repoList.getTotalRows());
               
               logger.log(Level.INFO, "totalItems = " + exportHistoryVO.getTotalItems());
                
               updateExportHistoryStatus();
               logger.log(Level.INFO, "Store export job settings");
            
               // On this path the log, export and link writers stay open; they are registered here
               // under jobId along with the job's settings before the header is written and the
               // batches go out.
               ExportJobSetting.getInstance().setExportJobSetting(jobId, exportHistoryVO, masterDetailObject, bUserPreference, 
               						projectionList, projectionFlag, exportAttributeList, attributeSecurityMap, exportItemStateField, 
            							exportLinksFileWriterMap, exportFileWriter, logFileWriter, 	
            							attachmentInd, exportFileFormat, exportExcelFileWriter, exportExcel2007FileWriter, 
            							pendingRequestAsOfDate, linkRel, taxonomyNodeValue, includeExtendedAttrsInd, extendedAttrColumns,
            							taxNodeExportFileMap, additionalColumns, dbOutputTableName, dynamicAttr, new Hashtable());
               ExportJobSetting.getInstance().setEncoding(jobId, encoding);
            	   ExportJobSetting.getInstance().setSelectedLanguageExt(jobId, langExt);
                  ExportJobSetting.getInstance().setSelectedLanguage(jobId, lang);
            	   ExportJobSetting.getInstance().setDataFormatInd(jobId, streamOrLocalFlag);
            	   ExportJobSetting.getInstance().setCreateZipFileFlag(jobId, createZipFileFlag);
                  ExportJobSetting.getInstance().setJobObjectSetId(jobId, jobObjectSetId);
                  if(savedSet != null)
                     ExportJobSetting.getInstance().setSavedSetId(jobId, savedSet.getSavedSetId());
                  ExportJobSetting.getInstance().setAllSnapshotCols(jobId, allSnapshotColumns);

               exportHeader(jobId, exportFileFormat, exportExcelFileWriter, exportExcel2007FileWriter, exportFileWriter, exportLinksFileWriterMap, 
					 				additionalColumns, extendedAttrColumns, session, dynamicAttr, false);
            
            
               CatalogUtil catUtil = new CatalogUtil();
               // send the items out in batches for processing
               boolean success = catUtil.sendOutBatchesForResults(repoList, conn, PAGE_SIZE, jobId, 12, 
                     					exportHistoryVO, logFileWriter, jobStartTime, bsession);
               logger.log(Level.FINE, "sendOutBatchesForResults: " + success);
            
               // write out information to the log file
               flushLog();
            }
         }
         catch (CatalogException ex)
         {
            ex.printStackTrace();
            
            exportHistoryVO.setStatus(EPIMConstants.EXPORT_JOB_ERROR);
            updateExportHistoryStatus();
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.export.failed", bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.processed", bsession), 
               String.valueOf(exportHistoryVO.getProcessingCount()) , String.valueOf(exportHistoryVO.getTotalItems())));
            closeLog();
            closeExportFile(exportFileWriter);
            Object[] vargs = {};
            throw new CatalogException("catalog.export", "catalog.error.export", vargs, ex, bsession);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.export.failed", bsession), ex);
            result = false;
            writeLog(env.getMessageByLocale("catalog.export.failed", bsession) + "  EXCEPTION: " + formatErrorMessage(ex));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.export.processed", bsession), 
               String.valueOf(exportHistoryVO.getProcessingCount()) , String.valueOf(exportHistoryVO.getTotalItems())));
            closeLog();
            closeExportFile(exportFileWriter);
            Object[] vargs = {};
            throw new CatalogException("catalog.export", "catalog.error.export", vargs, ex, bsession);
         }
         finally
         {
            // Cleanup runs on every exit, including the abort returns. Each close swallows its own
            // error so a cleanup failure never replaces the result or the exception already
            // thrown. The connection and session are closed only if they are local.
            try
            {
               try 
               {
                  if (customConnection != null) {
                    customConnection.closeIfLocal();
                  }
               }
               catch (Exception ex)
               {
                  // do nothing
               }
            
               try
               {
                  if (chSession != null) {
                    chSession.closeIfLocal();
                  }
               }
               catch (Exception ex)
               {
                  // do nothing
               }
               logger.log(Level.INFO, "close cursor");
               // Runs even after the abort path has already closed the cursor.
               repositoryDataFacade.closeOpenCursor(bsession);
            }
            catch (CatalogException cex)
            {
               // do nothing
            }
         
            if (jmsConnectionCustomObj != null) 
            {
               try
               {
                  JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
               }
               catch (Exception ex) 
               {
                  // do nothing               
               }
            }
         }
         logger.log(Level.INFO, "Exit");
      }
      // True only when items were found and batch sending finished without an exception; aborts,
      // an empty item list and errors all yield false or a CatalogException.
      return result;
   }
   
   /**
    * Keys are 1-based positions in nameList, e.g. ["a","b"] gives {1:"a", 2:"b"}. A null or empty
    * list gives null, not an empty map.
    */
   private static HashMap<Long, String> setUpExtendedAttrColumnsMap(ArrayList<String> nameList) throws Exception
   {
      HashMap<Long, String> extendedAttrColumns = null;
      
      if (nameList!=null && nameList.size() > 0)
      {
         extendedAttrColumns = new HashMap<Long, String>();         
         Iterator<String> iter = nameList.iterator();
         int index=1;
         while(iter.hasNext())
         {
            String name = iter.next();
            extendedAttrColumns.put(new Long(index), name);
            index++;
         }
         return extendedAttrColumns;
      }
      return extendedAttrColumns;
   }
   
   /**
    * Returns an instance of the first export handler whose target repository matches this
    * repository's name, ignoring case. A handler whose class fails to load or instantiate is
    * logged and the next one is tried. Returns null when none match or none load.
    */
   private BaseExternalExportFunction getExternalExportClass()
   {
      BaseExternalExportFunction obj = null;
      HashMap<String, EventHandlerProfile> syncServices = env.getExportEventHandlers();
      if (syncServices != null && !syncServices.isEmpty())
      {
         Iterator<EventHandlerProfile> syncIt = syncServices.values().iterator();
         while(syncIt.hasNext())
         {
            EventHandlerProfile ehp = syncIt.next();
            if (!ehp.getTargetRepository().equalsIgnoreCase(masterDetailObject.getMasterRepository().getName()))
            {
               continue;
            }
            try
            {
               logger.log(Level.FINE, "before external sync function called.");
               Class<?> externalClassObj;
               // Loads through the thread's context class loader.
               ClassLoader cl = Thread.currentThread().getContextClassLoader();
               externalClassObj = cl.loadClass(ehp.getHandlerClassName());
               Object externalClass = externalClassObj.newInstance();
               obj = (BaseExternalExportFunction)externalClass;
               break;
            }
            catch(Exception ex)
            {
               logger.severe("Error performing the external external sync function class = " + ehp.getHandlerClassName() +" Exception: " + ex.getMessage());
               logger.severe(ex);
               continue;
            }
         }
      }
      return obj;
   }
   
   /**
    * The static type of the caught exception picks the overload: the CatalogException handler gets
    * the localised message code text, while other exceptions get only getMessage(), which may be
    * null and then prints as "null".
    */
   private String formatErrorMessage(CatalogException ex)
   {
      String msg = "";
      if (ex.getMessageArgs() == null)
      {
         // With no message arguments the template is formatted with null.
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), null);   
      }
      else if (ex.getMessageArgs().length == 1)
      {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0]);
      }
      else if (ex.getMessageArgs().length == 2)
      {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[1]);
      }
      else if (ex.getMessageArgs().length == 3)
      {
         msg = MessageHelper.formatMessage(env.getMessageByLocale(ex.getMsgCode(), bsession), ex.getMessageArgs()[0], ex.getMessageArgs()[2]);
      }
      return msg;
   }
   
   private static String formatErrorMessage(Exception ex)
   {
      String msg = ex.getMessage();
      return msg;
   }

   /**
    * A null or empty attribute list counts as all-snapshot. The loop stops at the first attribute
    * that is not a snapshot attribute.
    */
   private static boolean determineIfAllSnapshotCols(ArrayList<CustomFormatAttrLanguage> exportAttrList, MasterRepositoryObject mro) throws Exception
   {
      boolean allSnapshotColumns = true;
      if (exportAttrList != null)
      {
         Iterator<CustomFormatAttrLanguage> iter = exportAttrList.iterator();
         while(iter.hasNext() && allSnapshotColumns)
         {
            CustomFormatAttrLanguage cfal = iter.next();
            BformatAttr attr = cfal.getFormatAttr();
            allSnapshotColumns = EPIMUtility.isSnapshotAttr(mro, attr);
         }
      }
      return allSnapshotColumns;
   }
   
}
