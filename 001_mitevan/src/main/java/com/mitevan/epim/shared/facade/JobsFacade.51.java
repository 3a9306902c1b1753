package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.BaseCatalog;
import com.mitevan.epim.shared.catalog.CatalogCopyHierarchyEngine;
import com.mitevan.epim.shared.catalog.CatalogFactory;
import com.mitevan.epim.shared.catalog.CatalogPublishEngine;
import com.mitevan.epim.shared.catalog.util.PublishJobSetting;
import com.mitevan.epim.shared.crypto.CryptoHelper;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Facade that defines, counts and runs background jobs recorded in B_JOB and their history rows.
 */
public class JobsFacade
    extends BaseFacade {
  
  private SessionFactory factory;

  /**
   * Shared configuration source for jboss.context.url and codeSet.log.path.
   */
  private static EnvironmentManager envMgr = EnvironmentManager.getInstance();
  /**
   * This method defines and stores the Generate Item Varinats job in queue in B_JOB and B_JOB_HISTORY
   * 
   * @param bsession
   * @param additionalAttrMap
   *                  
   * @return Long jobId
   */
  public Long defineGenerateItemVarinatsJobs(BmasterRepository repository, Long linkRelationshipId,
                                         BtextSearchConfig textSearchConfig, 
                                         BsavedSet savedSet,
                                         boolean isTempSavedSet,
                                         boolean validateGeneratedVariantItemFlag,
                                         HashMap<String, String> additionalAttrMap,
                                         Bsession bsession,
                                         int jobType){
    // create Job and history object
    Bjob job = new Bjob();
    // Without a link relationship no job is built or stored, and null is returned.
    if(linkRelationshipId == null) {
      getLogger().severe("linkRelationshipId  is null");
      return null;
    }
    
    try {
      //set Job data
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      // Status 0 and a next execution time of now leave the job queued and due at once.
      job.setNextExecutionTime(new Timestamp(System.currentTimeMillis()));
      job.setBmasterRepository(repository);
      job.setJobTypeCode(String.valueOf(jobType));
      job.setStatus(new Long(0));
      job.setAutoExecuteInd(new Long(0));
      job.setUserId(bsession.getBuser().getUserId());
      job.setStartTime(ts);
      job.setBatchInd(new Long(1));
      
      HashMap<String, Object> dataHash = new HashMap<String, Object>();
      //linkRelationshipID
      JobXmlObj jobXmlObj = new JobXmlObj();
      jobXmlObj.setLinkRelationshipId(linkRelationshipId);
      jobXmlObj.setSavedSetId(null);
      if(savedSet != null) {
        jobXmlObj.setSavedSetId(savedSet.getSavedSetId());
      }
      if(isTempSavedSet){
        dataHash.put("_TEMP_SS", "yes");
      }else{
        dataHash.put("_TEMP_SS", "no");
      }
      // save all tsc
      if(textSearchConfig != null) {
        int i = 1;
        String textSearchConfigIdStr = "0";
        if( textSearchConfig.getTextSearchConfigId() != null ) {
          textSearchConfigIdStr = textSearchConfig.getTextSearchConfigId().toString();
        }
        // The suffix is always 1 because a single config is stored. A config with no id is stored
        // as 0L under _TSC_ID_1.
        dataHash.put("_TSC_ID_" + i, new Long(textSearchConfigIdStr));
        
        String andStr = "0";
        // The indicator is 1 only when getAndOrInd is exactly 1; null or any other value stores 0.
        if(textSearchConfig != null && textSearchConfig.getAndOrInd() != null && textSearchConfig.getAndOrInd().intValue() == 1) {
          andStr = "1";
        }
        dataHash.put("_AND_IND_" + i, new Long(andStr));
        
        String[] attrValuesStrArray = EPIMUtility.constructAttrValuesStrArray(textSearchConfig);
        dataHash.put("_TSC_ATTR_VALUES_" + i,
                     attrValuesStrArray);
      }
      //save attrs
      int additionalAttrCount = 0;
      
      dataHash.put("_TEMP_SS", "no");
      
      if(additionalAttrMap != null && additionalAttrMap.size() > 0) {
        additionalAttrCount = additionalAttrMap.size();
      }
      if(additionalAttrCount > 0 && additionalAttrMap != null) {
        Iterator<String> iterator = additionalAttrMap.keySet().iterator();
        String key = "";
        String val = "";
        int u = 1;
        while (iterator.hasNext()) {
          key = iterator.next();
          val =  additionalAttrMap.get(key);
          // Pairs are numbered from 1 in HashMap iteration order. For example, two entries give
          // A_ATTR_K_1/A_ATTR_V_1, A_ATTR_K_2/A_ATTR_V_2 and A_ATTR_COUNT "2".
          dataHash.put("A_ATTR_K_" + String.valueOf(u), key);
          dataHash.put("A_ATTR_V_" + String.valueOf(u), val);
          u++;
        }
      }
      // The count is stored as a string and is "0" when the map is null or empty, so readers can
      // loop from 1 to the count.
      dataHash.put("A_ATTR_COUNT", String.valueOf(additionalAttrCount));
      
      if(validateGeneratedVariantItemFlag){
        dataHash.put("VALIDATE_FLAG", "yes");
      }else{
        dataHash.put("VALIDATE_FLAG", "no");
      }
      
      jobXmlObj.setDataHash(dataHash);
      job.setAdditionalXmlData(ObjectXmlConvertor.toXml(jobXmlObj));
      
      //now define a Job History object to save along with the job object
      BjobHistory generateVarinatsJobVO = new BjobHistory();
      generateVarinatsJobVO.setJobDate(ts);
      generateVarinatsJobVO.setBmasterRepository(repository);
      generateVarinatsJobVO.setUserLogin(bsession.getBuser().getLogin());
      generateVarinatsJobVO.setUserId(bsession.getBuser().getUserId());
      generateVarinatsJobVO.setStatus(EPIMConstants.GENERATE_VARIANTS_JOB_QUEUE);
      generateVarinatsJobVO.setNumUpdates(new Long(0));
      generateVarinatsJobVO.setNumErrors(new Long(0));
      generateVarinatsJobVO.setProcessingCount(new Long(0));
      generateVarinatsJobVO.setTotalItems(new Long(0));
      generateVarinatsJobVO.setLogfile(" ");
      generateVarinatsJobVO.setAppserverJndi(envMgr.getConfig("jboss.context.url"));
      generateVarinatsJobVO.setJobTypeCode(String.valueOf(jobType));
      
      storeJobAndJobHistory(job, generateVarinatsJobVO, false, bsession);
      
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return job.getJobId();
  }
  
  /**
   * Get a job count of current queued and executing jobs
   * 
   * @param activeQueuedErrorOrBoth = 1 active only, 2 queued only, 3 errorOnly 0  ALL
   * @return the number of matching jobs
   * @throws Exception if an error was encountered
   */
  public long getJobCount(int activeQueuedErrorOrBoth) throws Exception {

    long jobCount = 0;
    
    CustomHibernateSession chSession = null;
    CustomDbConnection customConnection = null;
    customConnection = new CustomDbConnection();
    
    // establish connection to the database
    Connection conn = customConnection.getConnection();
    
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      getLogger().log(Level.INFO, "Enter");
      chSession = new CustomHibernateSession(factory);
      chSession.getSession();
      String countQuery = "SELECT COUNT(*) FROM B_JOB WHERE ";
      if(activeQueuedErrorOrBoth == 1) {
        countQuery = countQuery + "STATUS NOT IN (0,1,2,-1,-2)";
      } else if(activeQueuedErrorOrBoth == 2) {

        // Status 0 is the queued state, which new jobs from defineGenerateItemVarinatsJobs are
        // given.
        countQuery = countQuery + "STATUS = (0)";
      }else if(activeQueuedErrorOrBoth == 3){
        // DATEDIFF counts day boundaries, so errors that started today or yesterday qualify. Every
        // database other than SQL Server gets the PostgreSQL form, where DATE_PART takes the day
        // field of the interval: 1 day 23 hours gives 1 and still counts.
        if(DataAccessHelper.isSQLServer) {            
          countQuery = countQuery + "STATUS IN (-1,-2) AND DATEDIFF(day, START_TIME, " 
              + DataAccessHelper.getCurrentDateString() + ")<=1" ;
        }else if(DataAccessHelper.isPostgreSQL){
          countQuery = countQuery + "STATUS IN (-1,-2) AND DATE_PART('day', " 
              + DataAccessHelper.getCurrentDateString() + "::timestamp-START_TIME::timestamp)<=1" ;
        }else{
            countQuery = countQuery + "STATUS IN (-1,-2) AND DATE_PART('day', " + 
                DataAccessHelper.getCurrentDateString() + "::timestamp-START_TIME::timestamp)<=1" ;
        }
      } else {
        // Any other argument, 0 included, counts queued and active jobs together, leaving out only
        // statuses 1, 2, -1 and -2.
        countQuery = countQuery + "STATUS NOT IN (1,2,-1,-2)";
      }

      getLogger().log(Level.INFO, "countQuery=" + countQuery);

      st = conn.prepareStatement(countQuery);

      rs = st.executeQuery();
      if (rs != null) {
        while (rs.next()) {
          jobCount = rs.getLong(1);
          
          // COUNT returns a single row; the wasNull check still keeps the result at 0 if the value
          // is null.
          if(rs.wasNull()) {
            jobCount = 0;
          }
        }
        rs.close();
      }

      st.close();
      conn.commit();

    } catch (Exception e) {
      // Every failure is rethrown as a plain Exception; the finally block still closes the result
      // set and statement and releases only locally owned resources.
      throw new Exception(e);
    } finally {
        
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (st != null) {
        try {
          st.close();
        } catch (Exception e) {
        }
      }
      /* do not close if externally managed */
      if (customConnection != null) {
        customConnection.closeIfLocal();
      }
      try{
        if(chSession!=null){
          chSession.closeIfLocal();
        }
      }catch(Exception e){}
    }

    getLogger().log(Level.INFO, "Exit");
    return jobCount;
  }

  /*
   * 
   * this method looks for items that contain the passed in coded set detail value
   * it first gets the format attributes of the repository profile that use the code set,
   * then it creates a dummy text search config, and calls getItemIdList to get the items with
   * the codesetdetail value, and then deletes them 200 at a time.
   */
  public void deleteRepoItemsContainingCodeSetValue(BmasterRepository repository, BcodeSetDetail codeSetDetail, Bsession bsession) {
    ArrayList<BtextSearchConfig> tscList = new ArrayList<BtextSearchConfig>();
    try {
      getLogger().log(Level.FINE, "Enter");

      
      ProfileFacade profileFacade = ProfileFacade.getNewInstance();
      List<BformatAttr> faList = profileFacade.getFormatAttrListForProfileAndCodeSet(repository.getBprofile().getProfileId(), codeSetDetail.getBcodeSet().getCodeSetId(), bsession);
    
      if(faList != null && faList.size() > 0){
        BtextSearchConfig tsc = new BtextSearchConfig();
        HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
        for(Iterator<BformatAttr> iter = faList.iterator();iter.hasNext();) {
          BformatAttr fa = iter.next();
          int fakeId = -1;
          tsc.setAndOrInd(new Long(1));
          BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
          tsca.setTextSearchConfigAttrId(new Long(fakeId--));
          textSearchConfigAttrsHashSet.add(tsca);
          // Every criterion searches for the same code value, one per format attribute that uses
          // the code set.
          tsca.setDefaultValue(XMLUtils.parseString2(codeSetDetail.getCode()));
          tsca.setDefaultValue2(null);
          tsca.setBformatAttr(fa);
          tsca.setSearchTypeCode(new Long(10));
        }
        tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
        tscList.add(tsc);
      }
      RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
      MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repository.getMasterRepositoryId(), bsession);
      BaseCatalog baseCatalog = CatalogFactory.getInstance().getCatalog(mro.getMasterRepository().getBprofile(), bsession);
      BsavedSet savedSet = null;
      SortCriteria singleSort = null;
      boolean getTotalInd = true;
      int startRow = 1;
      int endRow = 200;
      long totalItems = 0;
      RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();
      RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
      CustomRepositoryItemList itemIdList = repositoryDataFacade.getItemIdList(mro, baseCatalog, savedSet, null, tscList, singleSort, getTotalInd, startRow, endRow, bsession);
      // The total is taken only from the first query, which alone asks for it with getTotalInd
      // true; nothing is deleted when the total is zero or unknown.
      if(itemIdList != null && itemIdList.getTotalRows() != null && itemIdList.getTotalRows() > 0){
        totalItems = itemIdList.getTotalRows();
        while(itemIdList != null && startRow <= totalItems){
          getLogger().log(Level.FINE, "loop startRow" + startRow);
          ArrayList<Long> idList = new ArrayList<Long>();
          for(Iterator<?> iter = itemIdList.getItems().iterator();iter.hasNext();) {
            Long itemId = (Long) iter.next();
            idList.add(itemId);
          }
          repositoryItemFacade.deleteItemList(idList, bsession);
          // The window moves in steps of 200. With 450 items the requested rows are 1–200, 201–400
          // and 401–600, and the loop stops once startRow reaches 601.
          startRow = endRow+1;
          endRow = endRow + 200;
          getLogger().log(Level.FINE, "Processed batch starRow=" + startRow);
          
          itemIdList = RepositoryDataFacade.getNewInstance().getItemIdList(mro, baseCatalog, savedSet, null, tscList, null, false, startRow, endRow, bsession);
        } 
      }
     
    } catch (Exception ex) {

      // Errors are printed and swallowed; the caller gets no sign that the deletion stopped
      // partway.
      ex.printStackTrace();
    }

    getLogger().log(Level.FINE, "Exit");

    return;
  }
  /**
   * Checks the publish job settings by job id and if not aborted publishes the batch
   * first sets status of the batch state to processing, then publishes
   * the batch, and finally updates the status again
   * @param jobId
   * @param batchId
   * @param itemIdList
   * @param bsession
   * @throws Exception
   */
  public void publishBatch( Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession )
    throws Exception {

    getLogger().info("start");
    // Nothing is updated when there are no items; this check runs before the session check, so a
    // null session with an empty list returns quietly.
    if( jobId == null || itemIdList == null || itemIdList.size() == 0 ) {
      getLogger().fine("jobId or itemIdlist is null");
      return;
    }

    if( bsession == null ) {
      Object[] vargs = { };
      throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
    }

    getLogger().fine("start job id = " + jobId);
    try {
      // first set batch status to processing
      getLogger().fine("call update batch state status with processing");
      // Status 99 is written before the abort check, so the batch shows as processing even when it
      // ends up skipped.
      updateBatchStateStatus(jobId, batchId, new Long(99), bsession);

      Boolean hasAborted = PublishJobSetting.getInstance().isAborted(jobId);
      // A null abort flag is handled like an abort: the batch is marked done (1) without being
      // published.
      if( hasAborted != null && !hasAborted.booleanValue() ) {

        // publish the batch
        CatalogPublishEngine publishEngine = new CatalogPublishEngine(bsession);
        publishEngine.publishMultiThreadBatch(jobId, batchId, itemIdList);

        getLogger().fine("call update batch state status with done");
        // set batch status to done
        updateBatchStateStatus(jobId, batchId, new Long(1), bsession);
      }else {
        // aborted or unknown: set batch status to done as well
        updateBatchStateStatus(jobId, batchId, new Long(1), bsession);
      }
    } catch (Exception ex) {
      getLogger().severe("Export exception:");
      getLogger().severe(ex);
      // try to set status to error since something went wrong
      getLogger().fine("call update batch state status with error");
      // The method declares Exception, so if writing the error status fails too, that failure
      // reaches the caller.
      updateBatchStateStatus(jobId, batchId, new Long(-1), bsession);
    }
  }

  
  /**
   * finalizes the counts and status of the publish job
   * and removes its publish job settings
   * 
   * @param job
   * @param jobStatus
   * @param siHistoryVO
   * @param bsession
   * @throws CatalogException
   */
  public Bjob finalizePublishBatchJob(Bjob job, int jobStatus, BjobHistory siHistoryVO, Bsession bsession)
      throws CatalogException {

    long endTime = Calendar.getInstance().getTimeInMillis();
    long startTime = siHistoryVO.getJobDate().getTime();

    getLogger().log(Level.INFO,
        "Snapshot Job completed processing " + siHistoryVO.getTotalItems() + " in " + String.valueOf(endTime - startTime)
            + " ms.");

    // 1 maps to completed, 2 to aborted, -1 and -2 to error, and any other value to completed.
    if( jobStatus == 1 ) {
      siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
    } else if( jobStatus == 2 ) {
      siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
    } else if( jobStatus == -1 ) {
      siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
    } else if( jobStatus == -2 ) {
      siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
    } else {
      siHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
    }
    
    try {
      // get the final counts and update the history status
      CatalogPublishEngine siEngine = new CatalogPublishEngine(bsession);
      // On success this rebinds only the local variable to the engine's history, so the status
      // chosen above stays on the caller's object, and the method returns the job, not a history.
      // If the engine throws, the rebinding never happens and the caller's object gets
      // JOB_HISTORY_STATUS_ERROR instead.
      siHistoryVO = siEngine.finalizeMultiThread(job.getJobId());

    } catch (CatalogException e) {
      // something went wrong so set job status to error
      siHistoryVO.setStatus(EPIMConstants.JOB_HISTORY_STATUS_ERROR);
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
    }

    // remove publish job settings, these are no longer needed
    getLogger().info("remove syncIn job settingings");
    // Settings are removed even after a finalize error, so later isAborted calls for this job no
    // longer find them.
    PublishJobSetting.getInstance().removePublishJobSetting(job.getJobId());

    return job;
  }
  
  
  /**
   * This method copies the CodeSet hierarchy from the source code set list to the a target code set list
   * 
   * @param job
   * @param historyVO
   * @param bsession
   * @return true unless an error was thrown
   * @throws CatalogException
   */
  public boolean copyHierarchy(Bjob job, BjobHistory historyVO, Bsession bsession) throws CatalogException {

    boolean noError = true;
    PrintWriter logFileWriter = null;
    
    // A null job is not an error here: the method returns true at once.
    if (job == null) {
      getLogger().log(Level.FINE, "job is null");
      return noError;
    }
    
    getLogger().log(Level.FINE, "Enter - jobId: " + job.getJobId());

    if (bsession == null) {
      Object[] vargs = { };
      throw new CatalogException("jobs.facade", "jobs.facade.error.InvalidSession", vargs, bsession);
    }

    try {
      // Abort is checked once, before any work. When set, no history is stored and the engine
      // never runs, but a log file is still created, the abort is logged and the method returns
      // true.
      boolean abortFlag = checkAbortStatus(job.getJobId());
      
      Buser jobUser = AdminFacade.getNewInstance().getUser(job.getUserId(), false, bsession);
      
      String pswd = CryptoHelper.getInstance().decodeUsingSecretKey(jobUser.getPswd());

      // The copy runs under a fresh session logged in as the job's owner, while the history fields
      // below come from the caller's bsession.
      Bsession sessionToUse = SecurityFacade.getNewInstance().login(jobUser.getLogin(), pswd, false, true);
      
      //now get source code set Id
      String codeSetIdStr = null;
      
      String newCodeSetName = null;
      
      String tempTableName = null;
      
      BmasterRepositoryItem item = new BmasterRepositoryItem();
      String additionalXmlData = job.getAdditionalXmlData();

      if (additionalXmlData != null) {
        item.setAttrData(additionalXmlData);
        ItemData itemData = new ItemData(item);
        
        Element elem;
        Document currentDoc = itemData.getDoc();
        List<Content> currentChildren = currentDoc.getContent();
        // Only the children of top-level elements are read; if a name repeats, the last value
        // wins.
        for (Content currentElement : currentChildren) {
          if (currentElement instanceof Element) {
            elem = (Element) currentElement;
            List<Element> currentAttrs = elem.getChildren();
            for (Element attr : currentAttrs) {
              getLogger().log(Level.FINE, "currentChild..." + attr.getName()+" VALUE: "+attr.getValue() );
              if (attr.getName().equals("OLD_CODESET_ID")) {
                codeSetIdStr = attr.getValue();
              } else if (attr.getName().equals("NEW_CODESET_NAME")) {
                newCodeSetName = attr.getValue();
              }
              else if(attr.getName().equals("TEMP_TABLE_NAME")){
                tempTableName = attr.getValue();
              }
            }
          }
        }
      }
      // Long.valueOf(null) throws NumberFormatException when the XML is missing or has no
      // OLD_CODESET_ID; the catch below wraps it as a CatalogException.
      Long codeSetId = Long.valueOf(codeSetIdStr);
      
      String fileDateExt = composeFileDateExtension();
      // For example, a new code set named Colors gives "copyHierarchy_Colors_" followed by the
      // date extension, written under codeSet.log.path.
      String logfileName = "copyHierarchy_"+newCodeSetName+"_"+fileDateExt;
      String fullLogFileName = envMgr.getConfig("codeSet.log.path") + "/" + logfileName;
      logFileWriter = createLogWriter(fullLogFileName, bsession);
      
      HistoryFacade historyFacade = HistoryFacade.getNewInstance();
      // will use the job history object passed in or get it based on job
      BjobHistory jobHistoryVO = null;

      // get the history object
      if (job.getAutoExecuteInd().longValue() == 0) {
          
        jobHistoryVO = historyFacade.getJobHistory(job.getJobId(), bsession);
      }

      Timestamp ts = new Timestamp(System.currentTimeMillis());
      
      // if job history object is null here, something went wrong so create a new one
      if (jobHistoryVO == null) {

        jobHistoryVO = new BjobHistory();

        jobHistoryVO.setUserLogin(bsession.getBuser().getLogin());
        jobHistoryVO.setUserId(bsession.getBuser().getUserId());
        jobHistoryVO.setAppserverJndi(EnvironmentManager.getInstance().getConfig("jboss.context.url"));
        jobHistoryVO.setLogfile(" ");
        jobHistoryVO.setJobTypeCode(Integer.toString(4));

      }

      // set job date
      jobHistoryVO.setJobDate(ts);

      // set status of job to running
      jobHistoryVO.setStatus(EPIMConstants.MIGRATION_JOB_RUNNING);
      // set the name of the log file
      jobHistoryVO.setLogfile(logfileName);
      if(!abortFlag){
        //store job history before starting the copy
        try {
          // History is stored before the engine starts, and the stored object returned here is the
          // one handed to the engine.
          jobHistoryVO = historyFacade.storeJobHistory(jobHistoryVO, bsession);
        } catch (CatalogException e) {
          writeLog(logFileWriter, "Error storing textIndexHistory: " +e.getMessage());
          Object[] vargs = {};
          throw new CatalogException("jobs.facade", 
                                     "jobs.facade.error.dropIndex", vargs, e, bsession);
        }
        

        CatalogCopyHierarchyEngine copyHierarchyEngine = new CatalogCopyHierarchyEngine(sessionToUse,jobHistoryVO);
        copyHierarchyEngine.copyHierarchyJob(codeSetId, newCodeSetName, tempTableName);
      }
      if(abortFlag) {
        //log aborted
        writeLog(logFileWriter, "ABORT copy hierarchy job!!");
       }
      
      getLogger().fine("Done copy hierarchy job id = " + job.getJobId());
    
    } catch (Exception e) {
      // CatalogExceptions pass through unchanged; anything else is logged and wrapped with the
      // batchPublishOutput key.
      if (e instanceof CatalogException) {
        throw (CatalogException) e;        
      } 
      getLogger().log(Level.SEVERE, "EXCEPTION: " + e.getMessage(), e);
      Object[] vargs = {};
      throw new CatalogException("jobs.facade", "jobs.facade.error.batchPublishOutput", vargs, e,
          bsession);

    } finally {
      getLogger().log(Level.INFO, "Exit");
    }
    // This is always true when the method returns normally; failures surface only as exceptions.
    return noError;
  }
  
}
