/*
 * Runs a repository promote job that moves the items of a source (staging) repository savedSet
 * into a target (production) repository, in stages that are recorded in the job history status.
 * repoPromoteMultiThreadJob reads the job arguments from the job's additional XML, resolves both
 * repositories and finds or builds the source savedSet. It then defines promote jobs for the
 * extended and linked repositories, stores the per-job settings in the RepoPromoteJobSetting
 * singleton keyed by job id, and starts a validation job. finalizeRepoPromoteSubJobs later reads
 * those settings, calls the epim_promote_bulk procedure through
 * promoteItemsFromStagingToProductionRepo and starts a snapshot job on the resulting target
 * savedSet. updateFinalizeMultiThread and cleanTempSavedSet delete temporary savedSets and drop
 * the settings, so they must run after the settings are stored; every job and history store goes
 * through one static lock.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.RepoPromoteJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.UserPreferenceFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BmasterRepositoryItem;
import com.mitevan.epim.shared.model.BpendingRequest;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtextSearchConfig;
import com.mitevan.epim.shared.model.BtextSearchConfigAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItemList;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DateUtility;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.JsonPropertiesReader;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.PromotionConfigObj;
import com.mitevan.epim.shared.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;

public class CatalogRepoPromoteEngine {
	
	protected static final String CATALOG_REPO_PROMOTE_COMPONENT = "catalog.repoPromote";

	protected Locale locale = java.util.Locale.US;

	/**
	 * Character set used to write the job log file, read from default.encoding with US-ASCII when
	 * the setting is absent. This instance initializer runs at construction, after the static env
	 * field below has been set, so the reference resolves. createLogWriter falls back to UTF-8
	 * when this name is not a supported encoding.
	 */
	protected String encoding = env.getConfig("default.encoding", "US-ASCII");

	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();

	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static String logPath = env.getConfig("syncIn.output.path");
	
	/**
	 * Number of item ids fetched per page in createTempSavedSet, read from catalog.page.size with
	 * 50 as the default. A non-numeric setting makes Integer.parseInt throw while the class is
	 * being initialized.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(env.getConfig("catalog.page.size", "50"));
	
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getInstance();

	protected static HistoryFacade historyFacade = HistoryFacade.getInstance();

	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getInstance();

	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();

	protected static UserPreferenceFacade userPreferenceFacade = UserPreferenceFacade.getInstance();

	protected static JobsFacade jobsFacade = JobsFacade.getInstance();

    /**
     * Hibernate session factory fetched at the start of each repoPromoteMultiThreadJob call and
     * used to open the CustomHibernateSession that the method's finally block closes.
     */
    private SessionFactory factory = null;
    
	/**
	 * Static, so it is shared by every engine instance: updateRepoPromoteJobHistoryStatus stores
	 * job and history rows under it, and stores from concurrent promote threads therefore run one
	 * at a time.
	 */
	private static final Object historyLock = new Object();

	/**
	 * Start Repo Promote job
	 *   1) resolve the source and target repositories from the job arguments
	 *   2) get or create the source savedSet to be promoted
	 *   3) submit promote jobs for the extended and linked repositories
	 *   4) start the validation job for the source repository, or finalize directly when validation is skipped
	 * @param repoPromoteJobHistory
	 * @throws CatalogException 
	 */
	public boolean repoPromoteMultiThreadJob(BjobHistory repoPromoteJobHistory, Bsession bsession)
	  throws CatalogException {
		logger.log(Level.INFO, "Enter");
		
		// Only the break out of jobBody and the generic exception handler reach the final return
		// of this value, and both set it to false; every other path returns from inside the try
		// block.
		boolean result = true;
	    
	    PrintWriter logFileWriter = null;
	    
	    // A history without a job or job id cannot be tracked or stored, so the method throws
	    // before any session, connection or log file is opened and the finally block below is not
	    // involved.
	    if ( (repoPromoteJobHistory == null) ||
	    	 (repoPromoteJobHistory.getBjob() == null) ||
	         (repoPromoteJobHistory.getBjob().getJobId() == null) ) {
	      result = false;
	      Object [] vargs = {};
	      throw new CatalogException("catalog.repoPromote", "catalog.error.repoPromote", vargs, bsession);
	    }
	    
	    // Text search arguments gathered from the XML. getTopTextSearchConfigObj turns them into a
	    // search condition only when at least one repoPromoteTSCAttrVal string is present, so with
	    // only an id or operator the list stays null and no search is done.
	    String txtSearchConfigIdStr = "";
	    String txtSearchConfigOpStr = "";
	    ArrayList<String> txtSearchConfigAttrList = null;

	    Bjob job = repoPromoteJobHistory.getBjob();
	    
		CustomHibernateSession chSession = null;
		
		// Label for the break taken when a repository object is null. Control skips to the finally
		// block, and the method then returns result, which is set to false at that point.
		jobBody:
		try{

		    factory = DataAccessManager.getFactory();

			// Opens the Hibernate session for this call. Every return inside the try block still
			// runs the finally block, which closes this session, the open cursor and the log
			// writer.
			chSession = new CustomHibernateSession(factory);
			chSession.getSession();
			
	      // Opens the log for appending, at the log path plus the file name stored in the job
	      // history. createLogWriter returns null when the history has no log file name.
	      logFileWriter = createLogWriter(true, repoPromoteJobHistory, bsession);
	      logFileWriter.println(Calendar.getInstance().getTime() + ": " +
	    		  				"Start the Repo Promote Job............");
  
		  String repoPromoteConfig = "";
	      String srcSavedSetName = "";
	      String srcRepoName = "";
	      String targetRepoName =  "";
	      // Default used when repoPromoteItemType is not in the arguments; when it is present but
	      // empty it becomes "1" instead.
	      String validationTypeInd = "0";
	      
	      boolean isSrcSavedSetTemp = false;
	      
	      String repoPromoteDoLogFileWrite = "";
	      boolean doLogFileWrite = true;
	 
	      String repoPromoteValidateAtLevel = "";
	      int validateAtLevel = 1;

		  // The additional XML is parsed by loading it as the attribute data of a scratch item and
		  // wrapping that in ItemData, which exposes it as a JDOM document whose elements carry
		  // the arguments.
		  BmasterRepositoryItem item = new BmasterRepositoryItem();
		    
		  String additionalXmlData = job.getAdditionalXmlData();
		  
		  //Used in srcRepo not in Prod repo
		  String validateOption  = String.valueOf(0);
	    	
		  if (additionalXmlData != null && additionalXmlData.length() > 0) {
			  
			  item.setAttrData(additionalXmlData);
			  ItemData itemData = new ItemData(item);
			    
			  Document currentDoc = itemData.getDoc();
		    
			  List<Content> currentChildren = currentDoc.getContent();
		    
			  // Each child of each top-level element is matched by its name, and the continue
			  // after a match skips the remaining checks. Names not listed here are ignored, and a
			  // repeated name overwrites the earlier value, except the repoPromoteTSCAttrVal
			  // entries, which are all collected in document order.
			  for (Content currentElement : currentChildren) {
				  if (currentElement instanceof Element) {
		    		
					  Element elem = (Element)currentElement;
					  List<Element> currentAttrs = elem.getChildren();
					  for (Element attr : currentAttrs)  {
						  logger.log(Level.FINE, "currentChild..." + attr.getName() + " VALUE: " + attr.getValue());

						  //source repository SavedSetName to be promoted.
						  if (attr.getName().equals("repoPromoteStagingSavedSetName")) {
							  srcSavedSetName = attr.getValue();
							  continue;
						  }
						  
	                      //source repository savedSet to be promoted is a temp savedSet
	                      if (attr.getName().equals("repoPromoteStagingSavedSetIsTemp")) {
	                    	  String isStagingSavedSetTemp = attr.getValue();
	                    	  // Only the exact value "true" marks the given savedSet as temporary,
	                    	  // which later lets cleanTempSavedSet delete it; "TRUE" or "1" leave
	                    	  // the flag false.
	                    	  if (isStagingSavedSetTemp != null && isStagingSavedSetTemp.equals("true")) {
	                    		  isSrcSavedSetTemp = true;
	                    	  }
							  continue;
	                      }

                       //do log to file or not
                       if (attr.getName().equals("repoPromoteDoLogFileWrite")) {
                    	   repoPromoteDoLogFileWrite = attr.getValue();
                           // Only the trimmed values "false" and "0" switch file logging off; any
                           // other value, including an empty one, keeps it on.
                           if (repoPromoteDoLogFileWrite != null && (repoPromoteDoLogFileWrite.trim().equals("false") ||
                               repoPromoteDoLogFileWrite.trim().equals("0")) ) {
                               doLogFileWrite = false;
                           }
                           continue;
                       }
      
                       //validate at Level.
                       if (attr.getName().equals("repoPromoteValidateAtLevel")) {
                    	   repoPromoteValidateAtLevel = attr.getValue();
                            if (repoPromoteValidateAtLevel != null) {
                                try {
                                    // A value such as "3" gives level 3. A value that is not a
                                    // whole number, such as "x" or "2.5", makes new Long throw,
                                    // and the catch keeps level 1.
                                    validateAtLevel = new Long(repoPromoteValidateAtLevel).intValue();
                                } catch (Exception e) {
                                	//keep the default level
                                }
                            }
                            continue;
                       }

                       //Get staging repository name.
						  if (attr.getName().equals("repoPromoteStagingRepoName")) {
							  srcRepoName = attr.getValue();
							  continue;
						  }

						  //Get target Prod repository name.
						  if (attr.getName().equals("repoPromotePRODRepoName")) {
							  targetRepoName = attr.getValue();
							  continue;
						  }					    

						  //How items will be selected for promotion, "1" when not given.
						  // 0 for all records including the validated items(including the ones with validation error and not)
						  // 1 for validated item with no validation error.  
						  if (attr.getName().equals("repoPromoteItemType")) {
							  // Per the comment above, "0" promotes every item of the savedSet
							  // while "1" limits it to validated items with no validation error;
							  // the value is logged that way and passed on to the stored
							  // procedures.
							  validationTypeInd = attr.getValue();
							  if (validationTypeInd == null || validationTypeInd.equals("")) {
								  validationTypeInd = "1";
							  }
							  continue;
						  }

                          //retrieve named configuration from arguments, if it is there. 
                       	  if (attr.getName().equals("repoPromoteConfigName")) {		  
                       		  repoPromoteConfig = attr.getValue();
						      continue;
						  }
						    
						  //Not used in PROD repository.
						  if (attr.getName().equals("VALIDATIONJOBOPTION")) {
							  validateOption = attr.getValue();
							  continue;
						  }
	      
	                      //text Search configuration
	                      if (attr.getName().equals("repoPromoteTSC")) {		  
	                          txtSearchConfigIdStr = attr.getValue();
						      continue;
	                      }
							  
                          if (attr.getName().equals("repoPromoteTSCOP")) {		  
                              txtSearchConfigOpStr = attr.getValue();
						      continue;
                          }
	    	  
						  // Prefix match, so repoPromoteTSCAttrVal1, repoPromoteTSCAttrVal2 and so
						  // on each add one encoded search condition string, which
						  // getTopTextSearchConfigObj parses later.
						  if (attr.getName().startsWith("repoPromoteTSCAttrVal")) {
						      String txtSearchConfAttrStr = attr.getValue();
						      if (txtSearchConfigAttrList == null) {
						          txtSearchConfigAttrList = new ArrayList<String>();							  
						      }
						      txtSearchConfigAttrList.add(txtSearchConfAttrStr);
					      }
					  
				    }
				  }   
			    }
		    }
   
		    //checkAbort
	        if (checkAbortStatus(repoPromoteJobHistory) == true) {
	        	logger.log(Level.FINE, "abort after updating history status");
	        	
	        	logFileWriter.println("The job is aborted.");
	        	logFileWriter.flush();
          
	        	job.setStatus(Long.valueOf(2L));
	        	repoPromoteJobHistory.setStatus(Long.valueOf(2L));

	        	updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);   
          
	        	return false; //chSession close is done in finally block.
	        }
	        
		   //check and validate staging and production repositories.
			MasterDetailObject stagingMasterRepositoryObject = null;  
			// A lookup that throws stops the job with ERROR here. A name that matches no
			// repository without throwing leaves the object null, which is handled once both
			// lookups are done.
			try {	
		        BmasterRepository stagingMasterRepo = RepositoryFacade.getInstance().getMasterRepository(srcRepoName, bsession);
		        if (stagingMasterRepo != null) {
		            stagingMasterRepositoryObject = repositoryFacade.getMasterDetail(
						stagingMasterRepo.getMasterRepositoryId(), bsession);
		        }
		      } catch(Exception ex) {
	              logger.severe("Invalid stagingRepoName repository: " + srcRepoName);
	              logger.severe(ex);
	              
	              logFileWriter.println("Error: Invalid stagingRepoName repository: " +
                                        srcRepoName + " Exception: " + ex.getMessage());
	              logFileWriter.println("The job is stoppped with its status set to ERROR.");
	              logFileWriter.flush();
	        
	        	  job.setStatus(Long.valueOf(-1L));
		          repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
		          updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);        
	        
	        	  return false;  //chSession close is done in finally block.
		      }
			
			MasterDetailObject targetMasterRepositoryObject = null;  
			try {
	    
		        BmasterRepository targetMasterRepo = RepositoryFacade.getInstance().getMasterRepository(targetRepoName, bsession);
		        if (targetMasterRepo != null) {
		        	targetMasterRepositoryObject = repositoryFacade.getMasterDetail(
					  targetMasterRepo.getMasterRepositoryId(), bsession);
		        }
		    } catch(Exception ex) {
	            logger.severe("Invalid target repository: " + targetRepoName);
	            logger.severe(ex);
	            
	            logFileWriter.println("Error: Invalid targetRepoName repository: " +
                                      targetRepoName + " Exception: " + ex.getMessage());
	            logFileWriter.println("The job is stoppped with its status set to ERROR.");
	            logFileWriter.flush();
	        
	        	job.setStatus(Long.valueOf(-1L));
	          	repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
	          	updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);        
	        
			  	return false;   //chSession close is done in finally block.
	        }   
  
        
			// Status 99 is set on the job object only; it reaches the database with the next
			// history store unless a later branch overwrites it first.
			job.setStatus(Long.valueOf(99L));
        
		    //Validate source and target repository objects.
	        if ( stagingMasterRepositoryObject == null ||
	        	 targetMasterRepositoryObject == null) {
	        	// Reached when a repository name resolved to nothing without an exception. The
	        	// history is stored with status ERROR on this path.
	        	logFileWriter.println("Error: Invalid repository name. The job is stoppped with its status set to ERROR.");
	        	logFileWriter.flush();
	        	result = false;
	        	job.setStatus(Long.valueOf(-1L));
	        	repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
	        	updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);
	        	break jobBody;   //chSession close is done in finally block.
	        }

	        //use the staging repository Id for job.
	        job.setBmasterRepository(stagingMasterRepositoryObject.getMasterRepository());
	        repoPromoteJobHistory.setBmasterRepository(stagingMasterRepositoryObject.getMasterRepository());

		    //starts create saved set.
	        repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_CREATE_SAVED_SET);
	        updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);        

		    // if srcSavedSet is given, then get it.
		    BsavedSet savedSet = null;
		    
		    // A lookup failure is only printed: savedSet stays null, and the name is looked up
		    // again before the items are counted.
		    if (srcSavedSetName != null && !srcSavedSetName.equals("") ) {
		        try {
		            savedSet = SavedSetFacade.getInstance().getSavedSet(srcSavedSetName, 
		            	  stagingMasterRepositoryObject.getMasterRepository().getMasterRepositoryId(), bsession);
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }  		        
		    }

		    // Returns null when the arguments hold no usable search condition, in which case the
		    // given savedSet name, or the stored procedure below, supplies the items.
		    BtextSearchConfig topTextSearchConfigObj = getTopTextSearchConfigObj(txtSearchConfigIdStr,
		    		txtSearchConfigOpStr, txtSearchConfigAttrList, bsession);

		    // A search condition from the arguments takes precedence. Its results, limited to the
		    // given savedSet when one was found, go into a new temporary savedSet whose name
		    // replaces srcSavedSetName. If creation throws, the job stops with ERROR; if it returns
		    // null, srcSavedSetName keeps its given value.
		    if (topTextSearchConfigObj != null) {
		        long startTime = System.currentTimeMillis();
		        CatalogFactory.getInstance().getCatalog(
		      	  stagingMasterRepositoryObject.getMasterRepository().getBprofile().getFormatTypeCode(), bsession);
		        
		        try {     
		            ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
		            textSearchConfigList.add(topTextSearchConfigObj);
		    
		            ArrayList<BsavedSet> savedSetList = null;
		            if (savedSet != null) {
		                savedSetList = new ArrayList<BsavedSet>();
		                savedSetList.add(savedSet);
		            }

		            List<BpendingRequest> pendingRequestList = null;
		            boolean isTemporarySavedSet = true;

		            savedSet = repositoryDataFacade.createSavedSetFromItemSearch(stagingMasterRepositoryObject, 
		                         textSearchConfigList, savedSetList, pendingRequestList, isTemporarySavedSet, bsession);

		        } catch (Exception ex) {
		            ex.printStackTrace();
		            logger.severe(ex);
		            // Rethrown, so a failure to create the search savedSet reaches the generic
		            // catch, which cleans temporary savedSets and stores the job with ERROR.
		            throw ex;
		        }
		    
		        if (savedSet != null) {
		        	isSrcSavedSetTemp = true;
		            srcSavedSetName = savedSet.getName();
		            logger.log(Level.INFO, "create a temp savedSet: "  + srcSavedSetName +
		              	    " pTime=" + (System.currentTimeMillis() - startTime));		            
		        } else {
		            logger.log(Level.INFO, "Fail to carete TMP savedSet for topTextSearchConfigObj pTime=" +
		                    (System.currentTimeMillis() - startTime));
		        }       
		    }
		    
		    //Create a temp savedSet of the new or changed records in the source repository.
		   
		    if (topTextSearchConfigObj == null && 
		    	(srcSavedSetName == null || srcSavedSetName.equals("") )) {
		    	// With neither a search condition nor a savedSet name, a temporary savedSet is
		    	// filled by the stored procedure epim_promote_create_saved_set from the staging
		    	// repository's new or changed records. The name gets System.currentTimeMillis()
		    	// appended so that repeated runs use different names.
		    	srcSavedSetName = "repoPromoteStagingSavedSetName_NewOrChanged_TEMP_" + System.currentTimeMillis(); 
                isSrcSavedSetTemp = true;
                
                logger.severe("Empty source savedSet Name for the given repository: " + srcRepoName);
                logFileWriter.println(" Empty source savedSet Name for the given repository: " + srcRepoName);
                logFileWriter.println(" Create a temp saved set: " + srcSavedSetName + " based on RECORD_STATE = new or Changed");
                logFileWriter.flush();
                
                boolean validTempSavedSet = true;
	                
		   	    CallableStatement callableStatement = null;
		   	    CustomDbConnection customConnection = null;	    
		   	    try {
		   		    customConnection = new CustomDbConnection();
		            Connection conn = customConnection.getConnection();

		    	    long startTime = System.currentTimeMillis();		     
		    
                    logFileWriter.println(" ");
                    logFileWriter.println(Calendar.getInstance().getTime() + ": " +
    		  				"Start calling the epim_promote_create_saved_set for the source repository ");
                    logFileWriter.println(" Source Repo Name = " + srcRepoName);
                    logFileWriter.println(" Temp Src Saved Set Name = " + srcSavedSetName);
                    logFileWriter.flush();
                 
                    String sql = "{call epim_promote_create_saved_set(?,?,?)}";
	                callableStatement = conn.prepareCall(sql);
	                callableStatement.setString(1, srcSavedSetName);
	                callableStatement.setString(2, srcRepoName);   
	                // The item type argument is passed as the third parameter. A value that is not
	                // a whole number, such as "abc", makes new Long throw and leaves 0.
	                int validationType = 0;
	                try {
	                	validationType = (new Long(validationTypeInd)).intValue();
	                } catch (Exception e) {
	                    //do nothing, validationType = 0;
	                }
                    callableStatement.setInt(3, validationType);
                    callableStatement.execute();
		            // The procedure's work is committed explicitly on this connection; when
		            // anything above throws, the catch rolls the connection back instead.
		            conn.commit();
		    
		            logFileWriter.println(" Ending epim_promote_create_saved_set ");
		    	    logFileWriter.println(" Completed epim_promote_create_saved_set in  " +
		    			  (System.currentTimeMillis() - startTime) + " ms. The src repository SavedSet Name: [" +
		    			  srcSavedSetName + "]");
                    logFileWriter.println(" ");
                    logFileWriter.flush();
                    
		    	    logger.info(Calendar.getInstance().getTime() + ": " + "Completed epim_promote_create_saved_set in  " +
		    			  (System.currentTimeMillis() - startTime) + " ms.");
          
		        } catch (Exception e) {
		      	    logger.fine("Error calling the store procedure: epim_promote_create_saved_set ");
		            logger.severe(e);
		            e.printStackTrace();
		   
		            logFileWriter.println(" Error on calling the procedure epim_promote_create_saved_set. The exception: " +
	            		              e.getMessage());
	            	logFileWriter.flush();
		            
	                // The rollback has its own try so that a rollback failure is only logged;
	                // either way the savedSet is marked as not created and the job stops below.
	                try {
	 	            	if (customConnection.getConnection() != null) {
	                    	customConnection.getConnection().rollback();
		            	} 
	                } catch (Exception ex) {
	                	logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
	                }	
		    	    validTempSavedSet = false;
		        } finally {
		    	    try {
		    		    if (callableStatement != null) {
		                    callableStatement.close();
		                }
		    	    } catch (Exception e) {
		            	 //do nothing
		    	    }

		    	    try {
		                if (customConnection != null) {
		                    customConnection.closeIfLocal();
		                }
		    	    } catch (Exception e) {
		    		    //Do nothing
			        }
		
		    	    logFileWriter.flush();
                }  //end finally
		        
		        //if creating temp saved set failed, stop the job with error.
		        if (validTempSavedSet == false) {
		            
		            job.setStatus(Long.valueOf(-1L));
		            repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
		            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);	
			
		            return false;   //chSession close is done in finally block.
		        }
		    }
		    
			//check abort again.
			if (isSrcSavedSetTemp == true &&
		        checkAbortStatus(repoPromoteJobHistory) == true) {
	        	logger.log(Level.FINE, "abort after updating history status");
	        	
	        	logFileWriter.println("The job is aborted.");
	        	logFileWriter.flush();
	        	
	        	logger.info("6 cleanTempSavedSet ");
	            cleanTempSavedSet(job.getJobId(), bsession);
            
	            job.setStatus(Long.valueOf(2L));
	            repoPromoteJobHistory.setStatus(Long.valueOf(2L));
            
	            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);        

	            return false;   //chSession close is done in finally block.
	        }
			
		    long totalItems = 0;			
			//get total item count in the given srcRepoName
			try {
				// Reuses the savedSet object found or created above; otherwise it looks the set up
				// by name, which covers the stored procedure path, where only the name is known.
				if (savedSet == null) {
		            savedSet = SavedSetFacade.getInstance().getSavedSet(srcSavedSetName, 
		                  stagingMasterRepositoryObject.getMasterRepository().getMasterRepositoryId(), bsession);
				}
		        
		        if (savedSet != null) {
			        totalItems = SavedSetFacade.getNewInstance().getTotalItems(savedSet.getSavedSetId());
			    }
			} catch (Exception ex) {
		        logger.severe(ex);
		        logger.severe("Invalid source savedSet " + srcSavedSetName + ". The exception: " + ex.getMessage());
		   
	            logFileWriter.println("Invalid source savedSet " + srcSavedSetName + ". The exception: " + ex.getMessage());
	            logFileWriter.println("Stop the job with error.");
	            logFileWriter.flush();
	            
	            logger.info("7 cleanTempSavedSet ");
	            cleanTempSavedSet(job.getJobId(), bsession);
                
                job.setStatus(Long.valueOf(-1L));
                repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
                updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);	
                
	            return false;   //chSession close is done in finally block.
		    }
			  
			// An empty or missing savedSet ends the job as COMPLETED against the target
			// repository, without validation or promotion, and the method returns false.
			if (totalItems <= 0) {
				//nothing to promote, complete the job here.
		        logger.severe("No item found in the source savedSet " + srcSavedSetName);
	            logFileWriter.println("No item found in the source savedSet " + srcSavedSetName);
	            logFileWriter.println("Finish the job here.");
	            logFileWriter.flush();
	            
	            job.setStatus(Long.valueOf(1L));
		    	job.setBmasterRepository(targetMasterRepositoryObject.getMasterRepository());
		    	repoPromoteJobHistory.setBmasterRepository(targetMasterRepositoryObject.getMasterRepository());
				repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);

	            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);	
	            
			    return false;    //chSession close is done in finally block.
			}
			
			//start submit jobs for extended and/or linked repositories
			submitJobsForLinkedRepos(repoPromoteConfig, stagingMasterRepositoryObject.getMasterRepository(), 
					                 srcSavedSetName, validationTypeInd, validateOption, doLogFileWrite, validateAtLevel, bsession);
		
		    // The job moves to the validation stage against the staging repository; this store
		    // happens before the validation job is started.
		    job.setStatus(Long.valueOf(99L));
		    job.setBmasterRepository(stagingMasterRepositoryObject.getMasterRepository());
		    repoPromoteJobHistory.setBmasterRepository(stagingMasterRepositoryObject.getMasterRepository());
		    repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_VALIDATION);
			updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);			    
         
			//prepare information for promoting items from srcRepo to targetRepo.
			boolean triggerExternalFunction = false;
			String srcItemIds = null;

				HashMap<String, String> srcRepoStatusNameValMap = new HashMap<String, String>();
				HashMap<String, String> targetRepoStatusNameValMap = new HashMap<String, String>();
				HashMap<String, String> otherProdAttrsToUpdateNameValMap = new HashMap<String, String>();
				HashMap<String, String> otherStagAttrsToUpdateNameValMap = new HashMap<String, String>();

				// Fills the four maps from the named promote configuration and the staging
				// repository: status values and other attribute values to write in the staging and
				// the production repository.
				env.loadRepoPromoteUpdateStatusAttrInfoHashMap(repoPromoteConfig,
						stagingMasterRepositoryObject.getMasterRepository().getName(), srcRepoStatusNameValMap, targetRepoStatusNameValMap,
						otherStagAttrsToUpdateNameValMap, otherProdAttrsToUpdateNameValMap,
						stagingMasterRepositoryObject.getMasterRepository());

		        String otherProdAttrsToUpdateXml = null;
		        String otherStagAttrsToUpdateXml = null;
	            String statusProdToUpdateXml = null;
	            String statusStagToUpdateXml = null;
	            
				// A missing or empty target status map falls back to the fixed XML that sets
				// record_state to 1 and has_error_ind to 0 in the target repository.
				if (targetRepoStatusNameValMap != null && targetRepoStatusNameValMap.size() > 0) {					
					statusProdToUpdateXml = getUpdateStatusXml(targetRepoStatusNameValMap);
					if (statusProdToUpdateXml != null && statusProdToUpdateXml.equals("")) {
						statusProdToUpdateXml = null;
					}
				}
				if (statusProdToUpdateXml == null) {
		            statusProdToUpdateXml = "<Status><keyValuePair><statusAttrName>record_state</statusAttrName><statusValue>1</statusValue></keyValuePair><keyValuePair><statusAttrName>has_error_ind</statusAttrName><statusValue>0</statusValue></keyValuePair></Status>";
				}	

				// Likewise, the staging fallback sets record_state to 1 only.
				if (srcRepoStatusNameValMap != null && srcRepoStatusNameValMap.size() > 0) {					
					statusStagToUpdateXml = getUpdateStatusXml(srcRepoStatusNameValMap);
					if (statusStagToUpdateXml != null && statusStagToUpdateXml.equals("")) {
						statusStagToUpdateXml = null;
					}
				}
				if (statusStagToUpdateXml == null) {
					statusStagToUpdateXml = "<Status><keyValuePair><statusAttrName>record_state</statusAttrName><statusValue>1</statusValue></keyValuePair></Status>";
				}				
		        
				// The other-attribute XML strings stay null when their map is empty or no name
				// resolves, and are then passed to epim_promote_bulk as null parameters.
				if (otherProdAttrsToUpdateNameValMap != null && otherProdAttrsToUpdateNameValMap.size() > 0) {							  
					otherProdAttrsToUpdateXml = getUpdateAttrsXml(targetMasterRepositoryObject, otherProdAttrsToUpdateNameValMap, logFileWriter);
				}
		        if (otherStagAttrsToUpdateNameValMap != null && otherStagAttrsToUpdateNameValMap.size() > 0) {							  
					otherStagAttrsToUpdateXml = getUpdateAttrsXml(stagingMasterRepositoryObject, otherStagAttrsToUpdateNameValMap, logFileWriter);
				}

		        //Set promoteSetting for repository pair.
		        RepoPromoteJobSetting.getInstance().setRepoPromoteJobSetting(repoPromoteJobHistory.getBjob().getJobId(),
                    repoPromoteJobHistory, targetRepoName, srcRepoName, "", srcSavedSetName,
                    srcItemIds, validationTypeInd, otherProdAttrsToUpdateXml, otherStagAttrsToUpdateXml,
                    statusProdToUpdateXml, statusStagToUpdateXml, triggerExternalFunction, logFileWriter);

		        // Recorded so that cleanTempSavedSet deletes the source savedSet when the job
		        // ends, fails or is aborted.
		        if (isSrcSavedSetTemp == true) {
                    RepoPromoteJobSetting.getInstance().setSrcSavedSetTempFlag(repoPromoteJobHistory.getBjob().getJobId(), true);
		        }
		        
                //set logging setting.
                RepoPromoteJobSetting.getInstance().setDoLogFileWrite(repoPromoteJobHistory.getBjob().getJobId(), doLogFileWrite);
                //set validate At Level setting.
                RepoPromoteJobSetting.getInstance().setValidateAtLevel(repoPromoteJobHistory.getBjob().getJobId(), validateAtLevel);
	                            
		        logFileWriter.flush();	        
	            logFileWriter.println(Calendar.getInstance().getTime() + ": " +
	    		  				"Start the validation job for " + 
	    		  				"Repo Promote............");

	            logFileWriter.println("targetRepoName: " + targetRepoName);
	            logFileWriter.println("srcRepoName: " + srcRepoName);
	            logFileWriter.println("srcSavedSetName: " + srcSavedSetName +
	            		              " the total item count = " + String.valueOf(totalItems));
	            logFileWriter.println("target repo Attrs to be updated - Xml String: " +
                                      otherProdAttrsToUpdateXml);
	            logFileWriter.println("source repo Attrs to be updated - Xml String: " +
                                      otherStagAttrsToUpdateXml);
	            logFileWriter.println("target repo Status to be updated - Xml String: " +
                                      statusProdToUpdateXml);
	            logFileWriter.println("source repo Status to be updated - Xml String: " +
                                      statusStagToUpdateXml);
	    		
	            if (validationTypeInd != null && validationTypeInd.equals("0")) {
	            	logFileWriter.println("items to promote - validationTypeInd: " +
	       		          String.valueOf(validationTypeInd) + " - all items to be promoted from savedSet.");
	            } else {
	            	logFileWriter.println("items to promote - validationTypeInd: " +
		          	          String.valueOf(validationTypeInd) + " - only validated items with no error to be promoted from savedSet.");
	            }
	            if (validateOption != null && validateOption.equals(String.valueOf(20))) {
	            	logFileWriter.println("validationOption: " + validateOption + " Skip the validation process.");
	            } else {
	            	logFileWriter.println("validationOption: " + validateOption);
	            }
	            logFileWriter.println(" ");
		        logFileWriter.flush();
	    		
	            // Validation option "20" skips validation: the history is marked
	            // VALIDATION_JOB_COMPLETED and finalizeRepoPromoteSubJobs runs at once with
	            // jobStatus 1, promoting the items. The method returns true only if that left the
	            // history in SNAPSHOT status, that is, a snapshot job was started.
	            if (validateOption != null && validateOption.equals(String.valueOf(20))) {
	              //skip validation process
		          int jobStatus = 1;
			      repoPromoteJobHistory.setStatus(EPIMConstants.VALIDATION_JOB_COMPLETED);
			      finalizeRepoPromoteSubJobs(job, jobStatus, repoPromoteJobHistory, bsession);			
				
			      boolean batchStarted = false;
			      if (repoPromoteJobHistory.getStatus() != null &&
					  repoPromoteJobHistory.getStatus().longValue() == EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT.longValue()) {
					 
				      batchStarted = true;
			      }
			      
		          return batchStarted;  //chSession close is done in finally block.
	            }
            
	            Long thisStatus = EPIMConstants.REPO_PROMOTE_JOB_RUNNING;
	            
				//define a validation job to validate the records in the source repo.
				boolean batchStarted = jobsFacade.startValidationForRepoPromote(stagingMasterRepositoryObject.getMasterRepository().getMasterRepositoryId(), job, repoPromoteJobHistory,
					thisStatus, srcSavedSetName, Integer.parseInt(validateOption), doLogFileWrite, validateAtLevel, bsession);
		    
				// When no validation batch was started, the job goes straight to promotion through
				// finalizeRepoPromoteSubJobs, and the return value again tells whether a snapshot
				// job is now running.
				if (batchStarted == false) {
					//not started (no items. not valid job)
					int jobStatus = 1;	  
			        repoPromoteJobHistory.setStatus(EPIMConstants.VALIDATION_JOB_COMPLETED);
					finalizeRepoPromoteSubJobs(job, jobStatus, repoPromoteJobHistory, bsession);			

					batchStarted = false;
					if (repoPromoteJobHistory.getStatus() != null &&
					    repoPromoteJobHistory.getStatus().longValue() == EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT.longValue()) {
					    batchStarted = true;
					}
				}
				
				return batchStarted;
			} catch (CatalogException ex) {
	            // A CatalogException cleans the temporary savedSets, stores ERROR and closes the
	            // log before it is rethrown wrapped with the replaceAll error key. The finally
	            // block still runs and closes the writer again, which has no effect on an already
	            // closed PrintWriter.
	            logger.severe(ex);
			    logger.log(Level.SEVERE, env.getMessageByLocale("catalog.repoPromote.failed",
																   bsession),
																   ex);
			    
			    result = false;
			    
	            if (logFileWriter != null) {
	                logFileWriter.println("Error on Starting the Repo Promote Job. The Exception: " + ex.getMessage());
                    logFileWriter.flush();
	            }
			    
	            logger.info("8 cleanTempSavedSet ");
			    cleanTempSavedSet(repoPromoteJobHistory.getBjob().getJobId(), bsession);

                job.setStatus(Long.valueOf(-1L));
                repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
                updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);        
                
			    closeLog(logFileWriter);
			    Object [] vargs = {};		    
			    throw new CatalogException("catalog.repoPromote", "catalog.error.replaceAll", vargs, ex, bsession);
			    
			} catch (Exception ex) {
		        // Any other exception is logged, and the same cleanup and ERROR store are made,
		        // but it is not rethrown: the method falls through to return false.
		        logger.severe(ex);
		   
			    logger.log(Level.SEVERE, env.getMessageByLocale("catalog.repoPromote.failed",
			    		                                            bsession),
			    		                                            ex);
			 
			    result = false;
			    
			    logger.info("9 cleanTempSavedSet ");
			    cleanTempSavedSet(repoPromoteJobHistory.getBjob().getJobId(), bsession);
	
                job.setStatus(Long.valueOf(-1L));
                repoPromoteJobHistory.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
                updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistory, bsession);        
                
			    //chSession close is done in finally block.
		} finally {	//this will also run for any unhandled exception.
			// Runs on every exit from the try block. It closes the open cursor through the facade
			// held by CatalogReplaceAllEngine, then the Hibernate session and the log writer.
			// finalizeRepoPromoteSubJobs opens a fresh writer and stores it in the settings before
			// it promotes items.
			try {
				logger.log(Level.INFO,"close cursor");
				CatalogReplaceAllEngine.repositoryDataFacade.closeOpenCursor(bsession);
			} catch (CatalogException ex) {
				//do nothing
			}
			
		    try {
		    	if (chSession != null) {
		        	chSession.closeIfLocal();
		   	    }	  
		    } catch (Exception ex) {
		    	logger.log(Level.SEVERE, "EXCEPTION --- : " + ex.getMessage());
	   	    }
	      
	        if (logFileWriter != null) {
	      	    logFileWriter.close();
	        }
		}
	      
	    logger.log(Level.INFO, "Exit");
		
	    return result;
	}
	
    /**
     * Returns the repository of the first child entry of the link relationship, and ignores any
     * further children. An empty list or a lookup that throws gives null.
     */
    private static BmasterRepository getLinkChildRepo(BlinkRelationship linkRelation, Bsession bsession) {
    	BmasterRepository childRepo = null;
    	
    	try {
    		List<BlinkChildRepository> linkChildRepositoryList =  RepositoryLinkFacade.getInstance().getLinkChildRepositoryList(linkRelation, bsession);
    	
    		//only the first in the list is used here.
    		if (linkChildRepositoryList != null && linkChildRepositoryList.size() > 0) {
    			BlinkChildRepository linkChildRepository = linkChildRepositoryList.get(0);
    			childRepo = linkChildRepository.getBmasterRepository();
    		}
    	} catch (Exception ex) {
    		logger.severe(ex);
    	}
    	
    	return childRepo;
    }
    
    /**
     * Counts the items in the named savedSet of the given repository. A missing savedSet and a
     * lookup error both count as 0, so for example a count of 5 returns false while a failed
     * lookup returns true.
     */
    private static boolean isSavedSetEmpty(String savedSetName, Long repoId, Bsession bsession) {
        long totalItems = 0;			
        
        //get total item count in the given savedSet
        try {
            BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(savedSetName, repoId, bsession);
   
            if (savedSet != null) {
                totalItems = SavedSetFacade.getNewInstance().getTotalItems(savedSet.getSavedSetId());
            }
        } catch (Exception ex) {
            logger.severe(ex);
        }
        
        if (totalItems > 0) {
        	return false;
        } else {
        	return true; //empty - true
        }
    }
    
	//define promote jobs for the extended repository and the linked repositories of the source repository.
	private static void submitJobsForLinkedRepos(String repoPromoteConfigName, BmasterRepository srcRepo, String topRepoSavedSetName,
		String promoteItemType, String validateOption, boolean doLogFileWrite, int validateAtLevel, Bsession bsession) { 
		
		// Every failure below is logged and swallowed, so the calling job continues with its own
		// promotion whatever happens to the extended or linked jobs.
		try {
		    String srcRepoName = srcRepo.getName();
	    
		    //Extended repository
			BlinkRelationship extLink = RepositoryLinkFacade.getInstance().getExtendedLinkRelationship(srcRepo.getRepositoryId(), false, bsession);
		    
			// The extended repository's staging copy is the first child of the extended link, and
			// its production counterpart is found through getStagingProdPartnerRepoId. Each
			// missing piece is logged and skips only the extended job.
			if (extLink != null) {
			    BmasterRepository srcExtRepo = null;
			    BmasterRepository targetExtRepo = null;
			
			    srcExtRepo = getLinkChildRepo(extLink, bsession);  //this is ext repository in staging DB.
			    if (srcExtRepo == null) {
		            logger.severe("No extended repository found for the source repository " + srcRepoName +
					   " and the Repo Promote Config is: " + repoPromoteConfigName);
			   
			    } else {
			    	
				    if (srcExtRepo.getStagingProdPartnerRepoId() == null) {
			            logger.severe("No extended target repository found for the source repository " + srcRepoName +
			    			   " and the Repo Promote Config is: " + repoPromoteConfigName);
				   
			    	} else {
			            try {
						    targetExtRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(srcExtRepo.getStagingProdPartnerRepoId(), bsession);	   
						} catch (Exception ex) {
				            logger.severe("Fail to load the ext target repository " + srcExtRepo.getStagingProdPartnerRepoId() +
				        	   " for the src Ext repo " + srcExtRepo.getName() +
				        	   " the Repo Promote Config: " + repoPromoteConfigName);
				            logger.severe(ex);
				        }
				   
				        if (targetExtRepo == null) {
				               logger.severe("The target ext repository is not found for the id: " + srcExtRepo.getStagingProdPartnerRepoId() +
				            		         " for the src Ext repo " + srcExtRepo.getName() +
				            		         " the Repo Promote Config: " + repoPromoteConfigName);
				            
			            } else {
				   
				            // Builds a temporary savedSet of the extended repository from the top
				            // savedSet, the source repository name and the link name; a job is
				            // defined only if that savedSet holds items.
				            String srcExtRepoSavedSetName = JobsFacade.getInstance().createLinkedRepoTempSavedSetForPromote(
				        	    topRepoSavedSetName, srcRepo.getName(), extLink.getName());
				            
				            if (isSavedSetEmpty(srcExtRepoSavedSetName, srcExtRepo.getMasterRepositoryId(), bsession) == true) {
				               logger.severe("The ext repo savedSet: " + srcExtRepoSavedSetName +
				            		         " is empty for the source repo " + srcExtRepo.getName() +
				            		         " and the Promote Config is : " + repoPromoteConfigName);
				            
				            } else {
				               logger.fine("A promote job will be defined for the ext repo savedSet: " + srcExtRepoSavedSetName +
				            		       ", the ext link: " + extLink.getName() +
				            		       " the ext linked source repo " + srcExtRepo.getName() +
				       	                   " and the Promote Config is : " + repoPromoteConfigName);

				               //define its promotion job to Production.
				               JobsFacade.getInstance().defineRepoPromoteJob(repoPromoteConfigName,
								   srcExtRepo, targetExtRepo, null, srcExtRepoSavedSetName, true, promoteItemType, validateOption, 
								   doLogFileWrite, validateAtLevel, bsession);
				            }
				        }
			        } //partnerId not null
			    }
		    }

            // The top repository name and link list come from the source repository's JSON
            // properties when it has any; otherwise from the config keys
            // repo.promote.config.<name>.srcRepo.name and
            // repo.promote.config.<name>.srcRepo.linkList.
            String topRepoName = "";
            String linkListStr = "";
            PromotionConfigObj promObj = new PromotionConfigObj();

             //Get topRepo Name and its link relationship list.
            if (srcRepo.getJsonProperties() != null) {
            	JsonPropertiesReader.readPromotionJsonProperty(srcRepo.getJsonProperties(),
                			                                       promObj);
				topRepoName = promObj.getRepositoryName();
				List<String> linkRelationships = promObj.getLinkRelationship();
				linkListStr = String.join(",", linkRelationships);
				logger.config("CATALOGREPOPROMOTE ENGINE - repoPromoteConfigName from DB: " + topRepoName);
				logger.config("CATALOGREPOPROMOTE ENGINE - linkListStr from DB: " + linkListStr);
            } else {
	             //based on the name set in argument
	             topRepoName = env.getConfig("repo.promote.config." + repoPromoteConfigName + "." + "srcRepo.name", "");
	             linkListStr = env.getConfig("repo.promote.config." + repoPromoteConfigName + "." + "srcRepo.linkList", "");
	             logger.config("CATALOGREPOPROMOTE ENGINE - repoPromoteConfigName from Config File: " + topRepoName);	    
            }
            
            //the source Repo is not the top repo.
            if (!srcRepoName.equals(topRepoName)) {
            	return;
            }
            
            logger.fine("repoPromoteConfigName = " + repoPromoteConfigName + " linkListStr = " + linkListStr);
            
            //submit defineJobs for linked repositories.
            if (linkListStr != null && !linkListStr.equals("")) {
	           // The list is comma separated, so "linkA,linkB" gives two tokens. With a JSON link
	           // list each token is the link name itself; otherwise each token is a key whose link
	           // name is read from repo.promote.config.<name>.srcRepo.linkList.<token>.name.
	           StringTokenizer st = new StringTokenizer(linkListStr, ",");
			
	           String linkStr = null;
	           String linkName = "";
			
	           BlinkRelationship linkRelationship = null;
	           BmasterRepository linkedSrcRepo = null;
	           BmasterRepository linkedTargetRepo = null;
		
	           while(st.hasMoreTokens()) {
	            	linkStr = st.nextToken();
	            
		            //Get the link name.                               
		            if (promObj.getLinkRelationship() != null) {
			            logger.fine("repoPromoteConfigName = " + repoPromoteConfigName + "linkStr from DB = " + linkStr);
			            linkName = linkStr;
			            logger.fine("repoPromoteConfigName = " + repoPromoteConfigName + "linkName from DB = " + linkName);
		            } else {
			             //based on the name set in argument
			            logger.fine("repoPromoteConfigName = " + repoPromoteConfigName + "linkStr = " + linkStr);
			            linkName = env.getConfig("repo.promote.config." + repoPromoteConfigName + "." + "srcRepo.linkList." + linkStr + ".name", "");
			            logger.fine("repoPromoteConfigName = " + repoPromoteConfigName + "linkName = " + linkName);		            
		            }
		            
                    // An empty name, a link relationship that cannot be found, a missing linked
                    // repository or partner id, or a target repository that fails to load each
                    // skip only that link.
                    if (linkName == null || linkName.equals("")) {
			            logger.severe("repoPromoteConfigName = " + repoPromoteConfigName + "linkName = " + linkName +
			          		" is empty!!!!!!!");
			            continue;
                    }
					
		            linkRelationship = RepositoryLinkFacade.getInstance().getLinkRelationship(linkName, bsession);
					
                    if (linkRelationship == null) {
			            logger.severe("Invalid link relationship name: " + linkName +
			            		      " the Repo Promote Config: " + repoPromoteConfigName);
					
			            continue;
                    }
                    
                    // When the link's parent repository is the source repository, the linked
                    // staging repository is the link's first child; otherwise the source sits on
                    // the child side and the parent repository is the one to promote.
                    if (linkRelationship.getBmasterRepository().getRepositoryId().longValue() == srcRepo.getRepositoryId().longValue()) {
		                linkedSrcRepo = getLinkChildRepo(linkRelationship, bsession);
                    } else {
		                linkedSrcRepo = linkRelationship.getBmasterRepository();
                    }

                    if (linkedSrcRepo == null) {
			            logger.severe("No link repository found for the link : " + linkName + 
	           			              " and repository  " + srcRepo.getName() +
	           			              " the Repo Promote Config: " + repoPromoteConfigName);
			          
	           			continue;
                    }
                    
	                if (linkedSrcRepo.getStagingProdPartnerRepoId() == null) {
	           			logger.severe("No  target repository specified for the link : " + linkName + 
	           			              " and repository  " + srcRepo.getName() +
	           			              " the Repo Promote Config: " + repoPromoteConfigName);
	           			
	           			continue;
	                }

                    try {
		                linkedTargetRepo = RepositoryFacade.getInstance().getMasterRepositoryLite(linkedSrcRepo.getStagingProdPartnerRepoId(), bsession);	   
                    } catch (Exception ex) {
	            		logger.severe("Fail to load the linked target repository " + linkedSrcRepo.getStagingProdPartnerRepoId() +
	            				      " for the src linked repo " + linkedSrcRepo.getName() +
	            				      " the Repo Promote Config: " + repoPromoteConfigName);
	            		logger.severe(ex);
	            		
	            		continue;
                    }
                    
	           		if (linkedTargetRepo == null) {
	           			logger.severe("The target ext repository is not found for the id: " + linkedSrcRepo.getStagingProdPartnerRepoId() +
	       		            		  " for the src  linked repo " + linkedSrcRepo.getName() +
	       		            		  " the Repo Promote Config: " + repoPromoteConfigName);

	                    continue;				           
	           		} 
	           		
	                // As for the extended repository, a temporary savedSet of the linked
	                // repository is derived from the top savedSet and the link name, and a job is
	                // defined only when that set holds items.
	                String linkedSrcRepoSavedSetName = JobsFacade.getInstance().createLinkedRepoTempSavedSetForPromote(
	        			    topRepoSavedSetName, srcRepo.getName(), linkName);
	       
	                if (isSavedSetEmpty(linkedSrcRepoSavedSetName, linkedSrcRepo.getMasterRepositoryId(), bsession) == true) {
	                	logger.severe("The linked repo savedSet: " + linkedSrcRepoSavedSetName +
	   		                  		  " is empty for the link: " + linkName +
	   		                  		  " the linked source repo " + linkedSrcRepo.getName() +
	   		                  		  " and the Promote Config is : " + repoPromoteConfigName);

	                	continue;
	                }
		            
	                logger.fine("A promote job will be defined for the linked repo savedSet: " + linkedSrcRepoSavedSetName +
	  		                ", the link: " + linkName +
	                		" the linked source repo " + linkedSrcRepo.getName() +
	                		" and the Promote Config is : " + repoPromoteConfigName);
					   
	                //define its promotion job to Production.
	                JobsFacade.getInstance().defineRepoPromoteJob(repoPromoteConfigName,
	        			linkedSrcRepo, linkedTargetRepo, null, linkedSrcRepoSavedSetName, true, promoteItemType, validateOption, 
	        			doLogFileWrite, validateAtLevel, bsession);
	           }//while 
			}
		} catch (Exception ex) {
			logger.severe(ex);
		}
       
	} //end of submitJobsForLinkedRepos
	
	//Return  the list of repositoryAttrs that are to be updated in the given repoObj.
    private static String getUpdateAttrsXml(MasterDetailObject repoObj, HashMap<String, String> repoAttrsNameValMap,
    		PrintWriter logFileWriter) {
	    // Builds <Attrs> XML of keyValuePair entries from the attribute name/value pairs. Names
	    // resolve to format attribute ids through the repository's attribute mappings and are
	    // written as F_ plus the id, so a name mapped to id 42 with value "x" gives
	    // <attrSystemName>F_42</attrSystemName><attrValue>x</attrValue>. Names with no mapping are
	    // only written to the log, and the method returns null when no name resolved.
	    if (repoAttrsNameValMap != null && repoAttrsNameValMap.size() > 0) {
            
            //for a quick lookup on attribute system name from name.
            HashMap<String, String> attrNameToSysIdMap = new HashMap<String, String>(); 
		    
            Iterator<BrepositoryFmtAttrMapping> attrMappingIterator = repoObj.getRepositoryFmtAttrMappingList().iterator();
            BrepositoryFmtAttrMapping mapping = null;
            
            // When two mappings share an attribute name, the later one in the list wins.
            while (attrMappingIterator.hasNext()) {
            	mapping = attrMappingIterator.next();
            	attrNameToSysIdMap.put(mapping.getBformatAttr().getName(), mapping.getBformatAttr().getFormatAttrId().toString()); 
            }
            
		    StringBuffer buf = new StringBuffer("<Attrs>");
		    
		    Iterator <String> iterator = repoAttrsNameValMap.keySet().iterator();
		    String name = "";
		    
		    String attrSysId = "";
		    String val = "";
		    
		    boolean hasValFlag = false;
		    
            while (iterator.hasNext()) {
			    name = iterator.next();
			    val = repoAttrsNameValMap.get(name);
			
		        attrSysId = attrNameToSysIdMap.get(name);
			    
		        if (attrSysId == null || attrSysId.equals("")) {
                    logFileWriter.println("invalid attr name: " + name);
            	}
	            else {
				    hasValFlag = true;
				
				    buf.append("<keyValuePair><attrSystemName>");
				    buf.append("F_"  + attrSysId);
				    buf.append("</attrSystemName>");

				    buf.append("<attrValue>");
				    // The value "[today]", in any letter case, is replaced by the current date and
				    // time in DateUtility's date-time format; if formatting throws, the literal
				    // text is kept. All values are XML escaped by StringUtils.forXML.
				    if ((val.toLowerCase()).equals("[today]")) { //if DATE, use current date time.
				        try {
				            SimpleDateFormat dt = DateUtility.getFormatdatetime();
				            Date thisDate = DateUtility.getNow();
					        val = dt.format(thisDate);
				        } catch (Exception e) {
				            //do nothing
				        }
				    }
				    buf.append(StringUtils.forXML(val));
				    buf.append("</attrValue></keyValuePair>");
                }
		    }				    
		    buf.append("</Attrs>");
		    
		    if (hasValFlag) {
		        return buf.toString();
		    } else {
		        return null;
		    }
	    }
	    
	    return null;
    }
    
    //parse the given statusNameValMap to Xml String
    private static String getUpdateStatusXml(HashMap<String, String> repoAttrsNameValMap) {
	    // Builds <Status> XML of statusAttrName/statusValue pairs, so {record_state=1} gives
	    // <Status><keyValuePair><statusAttrName>record_state</statusAttrName><statusValue>1</statusValue></keyValuePair></Status>.
	    // Names are written as given and values are XML escaped. Null or empty names are skipped,
	    // the HashMap decides the order, and the result is null when no name was kept.
	    if (repoAttrsNameValMap != null && repoAttrsNameValMap.size() > 0) {
		    StringBuffer buf = new StringBuffer("<Status>");
		    
		    Iterator <String> iterator = repoAttrsNameValMap.keySet().iterator();
		    String name = "";
		    
		    String val = "";
		    
		    boolean hasNameFlag = false;
		    
            while (iterator.hasNext()) {
			    name = iterator.next();
			    val = repoAttrsNameValMap.get(name);
			
                if (name != null && !name.equals("")) {
				    hasNameFlag = true;
				
				    buf.append("<keyValuePair><statusAttrName>");
				    buf.append(name);
				    buf.append("</statusAttrName>");

				    buf.append("<statusValue>");
				    buf.append(StringUtils.forXML(val));
				    buf.append("</statusValue></keyValuePair>");
                }
		    }				    
		    buf.append("</Status>");
		    
		    if (hasNameFlag) {
		        return buf.toString();
		    } else {
		        return null;
		    }
	    }
	    
	    return null;
    }
    
    /**
     * Promotes the items of the source savedSet from the source repository to the target repository
     * by calling the stored procedure epim_promote_bulk.
     * RepoPromoteJobSetting.getInstance().setRepoPromoteJobSetting() must have been called for the job.
     * @param repoPromoteJobHistoryVO
     * @return the name of the savedSet created in the target repository
     * @throws Exception
     */
    public String promoteItemsFromStagingToProductionRepo(BjobHistory repoPromoteJobHistoryVO) throws Exception {
        
    	// All procedure arguments come from the settings stored by repoPromoteMultiThreadJob under
    	// this job's id, including the log writer.
    	RepoPromoteJobSetting curJobSetting = RepoPromoteJobSetting.getInstance();
    	
        String prodRepoSavedSetName = "";
        Long jobId = repoPromoteJobHistoryVO.getBjob().getJobId();
        
        CustomDbConnection customConnection = null;

        CallableStatement callableStatement = null;
        PreparedStatement prepSt = null;
        
        long startTime = System.currentTimeMillis();		     
        try {
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
  
            PrintWriter logFileWriter = curJobSetting.getLogFileWriter(jobId);
                    		  		
            logFileWriter.println(" ");
            logFileWriter.println(Calendar.getInstance().getTime() + ": " +
    		  				" Start promoting items from the source repository to the target repository............");		     
    	    logFileWriter.println(" Starting epim_promote_bulk ");
    	    
            logFileWriter.println(" Source Repo Name = " + curJobSetting.getSrcRepoName(jobId));
            logFileWriter.println(" Target Repo Name = " + curJobSetting.getTargetRepoName(jobId));
            logFileWriter.println(" Source Repo SavedSet Name = " + curJobSetting.getSrcRepSavedSetName(jobId));
            logFileWriter.println(" validationTypeInd = " + curJobSetting.getValidationTypeInd(jobId));
            logFileWriter.flush();
            
            //current time passed to the procedure.
            Calendar cal = Calendar.getInstance();
            // The current time is passed as the last procedure argument, next to the job id.
            Timestamp sqlTime = new Timestamp(cal.getTimeInMillis());
 
            // Only SQL Server and PostgreSQL call the procedure. SQL Server gets the four XML
            // arguments as strings, PostgreSQL gets them as SQLXML with a typed null for the
            // fourth argument. On any other database neither branch runs, and the method returns
            // the empty name after reading the extra data.
            if (DataAccessHelper.isSQLServer) {
            
                String sql = "{call epim_promote_bulk(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
        	    callableStatement = conn.prepareCall(sql);
            
        	    int debugInd = 0;
        	    callableStatement.setString(1, curJobSetting.getSrcRepoName(jobId));
        	    callableStatement.setString(2, curJobSetting.getTargetRepoName(jobId));
        	    callableStatement.setString(3, curJobSetting.getSrcRepSavedSetName(jobId));
        	    callableStatement.setString(4, null);

        	    callableStatement.setInt(5, curJobSetting.getValidationTypeInd(jobId));
            
        	    callableStatement.setString(6, curJobSetting.getOtherProdAttrsToUpdateXml(jobId));
        	    callableStatement.setString(7, curJobSetting.getOtherStagingAttrsToUpdateXml(jobId));
        	    callableStatement.setString(8, curJobSetting.getStatusProdToUpdateXml(jobId));
        	    callableStatement.setString(9, curJobSetting.getStatusStagingToUpdateXml(jobId));
            
        	    callableStatement.setInt(10, debugInd);
            
                //Output parameters:
                callableStatement.registerOutParameter(11, Types.VARCHAR);  //prodRepoSavedSetName
                callableStatement.registerOutParameter(12, Types.VARCHAR);
            
                callableStatement.setLong(13, jobId.longValue());
                callableStatement.setTimestamp(14, sqlTime);
            
        	    callableStatement.execute();
		        conn.commit();
            
        	    // Output parameter 11 holds the name of the savedSet created in the target
        	    // repository; parameter 12 is registered but not read. This branch commits before
        	    // reading it, while the PostgreSQL branch reads first and commits afterwards.
        	    prodRepoSavedSetName = callableStatement.getString(11);
            } else if (DataAccessHelper.isPostgreSQL) {
            	
                String sql = "{call epim_promote_bulk(?,?,?,?,?,?,?,?,?,?,?,?,?,?)}";
                callableStatement = conn.prepareCall(sql);
            
                int debugInd = 0;
                callableStatement.setString(1, curJobSetting.getSrcRepoName(jobId));
                callableStatement.setString(2, curJobSetting.getTargetRepoName(jobId));
                callableStatement.setString(3, curJobSetting.getSrcRepSavedSetName(jobId));
                callableStatement.setNull(4, Types.VARCHAR);

                callableStatement.setInt(5, curJobSetting.getValidationTypeInd(jobId));

                //the XML parameters are passed as SQLXML.
                setSQLXmlParameter(callableStatement,
                			       curJobSetting.getOtherProdAttrsToUpdateXml(jobId), 6, conn);
                setSQLXmlParameter(callableStatement,
                       curJobSetting.getOtherStagingAttrsToUpdateXml(jobId), 7, conn);
                setSQLXmlParameter(callableStatement,
                		   curJobSetting.getStatusProdToUpdateXml(jobId), 8, conn);
                setSQLXmlParameter(callableStatement,
                		   curJobSetting.getStatusStagingToUpdateXml(jobId), 9, conn);
            
                callableStatement.setInt(10, debugInd);

                //Output parameters:
                callableStatement.registerOutParameter(11, Types.VARCHAR);  //prodRepoSavedSetName
                callableStatement.registerOutParameter(12, Types.VARCHAR);

                callableStatement.setLong(13, jobId.longValue());
                callableStatement.setTimestamp(14, sqlTime);

                callableStatement.execute();

                prodRepoSavedSetName = callableStatement.getString(11);

                conn.commit();
            }
            //read the EXTRA_DATA of the job history directly from the DB.
            String extraDataStr = "";
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                stmt = conn.prepareStatement("SELECT EXTRA_DATA FROM B_JOB_HISTORY WHERE JOB_HISTORY_ID=?");
                stmt.setLong(1, repoPromoteJobHistoryVO.getJobHistoryId());
                rs = stmt.executeQuery();
                if (rs.next()) {
                	extraDataStr = rs.getString(1);
                }
                repoPromoteJobHistoryVO.setExtraData(extraDataStr);
                rs.close();
                stmt.close();
        
            } catch (Exception ee) {

            	logger.fine("Error retrieving the Extra_Data: "+ee.getMessage());
            	logger.severe(ee);
            	
            	if (rs != null) {
                	rs.close();
                }
            	if (stmt != null) {
            	    stmt.close();
            	}            								   										            		
            }
            // The promoted count is cut out of the extra data. For
            // "<STAG_SS_ITEM_TO_PROMOTE_COUNT>25</STAG_SS_ITEM_TO_PROMOTE_COUNT>", the start is
            // moved past the name and one more character, the closing '>', and the end is the
            // start of the closing tag, giving "25". The count is used only for the log line.
            String countSubstr = "0";
            if (extraDataStr != null && extraDataStr.length() > 0) {	          		
                int startPos = extraDataStr.indexOf("STAG_SS_ITEM_TO_PROMOTE_COUNT");
            	startPos = startPos + "STAG_SS_ITEM_TO_PROMOTE_COUNT".length() + 1;
                int endPos = extraDataStr.indexOf("</STAG_SS_ITEM_TO_PROMOTE_COUNT");
            	countSubstr = extraDataStr.substring(startPos, endPos);
                        	
                logFileWriter.println(" Promoted " + countSubstr + " records from Staging to Production.");	
            }
            
    	    logFileWriter.println(" Ending epim_promote_bulk ");
    	    logFileWriter.println(" Completed epim_promote_bulk in  " +
    			  (System.currentTimeMillis() - startTime) + " ms. The target repository SavedSet Name: [" +
    			  prodRepoSavedSetName + "]");
            logFileWriter.println(" ");
            logFileWriter.flush();
            
    	    logger.fine("Completed epim_promote_bulk in  " +
    			  (System.currentTimeMillis() - startTime) + " ms.");          
        } catch (Exception e) {
      	    // A failure is written to the job log, the connection is rolled back, and the
      	    // exception is rethrown, so finalizeRepoPromoteSubJobs stores the job with ERROR.
      	    logger.fine("Error calling the store procedure: epim_promote_bulk ");
            logger.severe(e);
            e.printStackTrace();
   
            curJobSetting.getLogFileWriter(jobId).println(" Error on calling the procedure epim_promote_bulk. The exception: " +
            		              e.getMessage());
            curJobSetting.getLogFileWriter(jobId).flush();
            
            try {
 	            if (customConnection.getConnection() != null) {
                	customConnection.getConnection().rollback();
	            } 
            } catch (Exception ex) {
            	logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
            }
    	    throw e;
        } finally {
    	    try {
    		    if (callableStatement != null) {
                    callableStatement.close();
                }
    	    } catch (Exception e) {
            	 //do nothing
    	    }

    	    try {
    		    if (prepSt != null) {
                    prepSt.close();
                }
    	    } catch (Exception e) {
            	 //do nothing
    	    }

    	    try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
    	    } catch (Exception e) {
    		    //Do nothing
	        }

    	    curJobSetting.getLogFileWriter(jobId).flush();
        }  //end finally
        
        return prodRepoSavedSetName;
    }
    
	/**
	 * Passes the string as SQLXML created on the same connection; a null string becomes a typed
	 * SQL NULL of type SQLXML.
	 */
	private void setSQLXmlParameter(CallableStatement st, String value, int paramIndex, Connection conn) throws Exception {
		if (value != null) {
			SQLXML sqlxml = conn.createSQLXML();
			sqlxml.setString(value);
		 
			st.setSQLXML(paramIndex, sqlxml);
		} else {
			st.setNull(paramIndex, Types.SQLXML);
		}
	}
	
	//Assume that the status of the job and its history are set properly.
	public boolean startProdRepoSnapshotJob(Bjob job, int jobStatus, BjobHistory repoPromoteJobHistoryVO, Long savedSetId,
			Bsession bsession)
	  throws CatalogException {
		
		try {
			//startSnapshotPopulation
			return jobsFacade.startSnapshotPopulationForRepoPromote(job.getBmasterRepository().getMasterRepositoryId(),
				                        job, repoPromoteJobHistoryVO, savedSetId, bsession);
		    
		} catch (Exception ex) {
			// Exceptions are printed and reported as false; finalizeRepoPromoteSubJobs then stores
			// ERROR only if the history status is still SNAPSHOT.
			ex.printStackTrace();
			return false;
		}
	}

    public boolean repoPromoteMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList, Bsession bsession)
      throws CatalogException
    {

        return true;
    }
	
	//Assume that the status of the job and its history are set properly.
	public BjobHistory updateFinalizeMultiThread(Long jobId, BjobHistory repoPromoteJobHistoryVO,
			Bsession bsession) throws CatalogException {

		logger.log(Level.INFO, "Enter jobId = " + jobId);
		
        //without log file writing and when validated at a level above 1, reset the validation level of the items.
		boolean logFileWriteSetting = RepoPromoteJobSetting.getInstance().getDoLogFileWrite(jobId);
        int validateAtLevelSetting = RepoPromoteJobSetting.getInstance().getValidateAtLevel(jobId);

		if (logFileWriteSetting == false && validateAtLevelSetting > 1) {
			resetItemHasErrorInd(jobId);
		}
		
		logger.info("10 cleanTempSavedSet ");
        cleanTempSavedSet(jobId, bsession);
	    
        closeLog(RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId));
	    
	    logger.log(Level.INFO, "Exit jobId="+jobId);
	    
	    // Done last because the reset, the cleanup and the log close above all read the settings
	    // for this job id; after this no method can find them.
	    RepoPromoteJobSetting.getInstance().removeRepoPromoteJobSetting(jobId);
	    
	    return repoPromoteJobHistoryVO;
	}

    /**
     * Copies VALIDATION_LEVEL_IND from the per-job table RepoPromoteTempValLevel<jobId> back onto
     * the matching B_MASTER_REPOSITORY_ITEM rows and sets HAS_ERROR_IND to 2 on them, then drops
     * that table. Every error is logged and swallowed.
     */
    private void resetItemHasErrorInd(Long jobId) {
	    String tableName = null;
	    PreparedStatement stmt = null;
	    PreparedStatement repeatSt = null;
	    Connection conn = null;
	    boolean connSupplied = false;
	    String ifExistsStr = "";

	    int blockSize = 50000;
	    int idVal = 0;
	    boolean done = false;
	
		ResultSet rs = null;
	
	    try {
		    
		    RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Start reset the source repository validationLevelInd for items that were valid only at level " +
	            RepoPromoteJobSetting.getInstance().getValidateAtLevel(jobId));     

		    // Reuses the thread's current connection when there is one and then leaves it open;
		    // otherwise it takes a pooled connection, which the finally block closes.
		    conn = DataAccessHelper.getCurrentConnection();
		    
	        if (conn != null) {
		        connSupplied = true;
		    } else { 
		        conn = DataAccessManager.getPooledDBConnection();
		    } 
		    
		    tableName = "RepoPromoteTempValLevel" + jobId.longValue();
		      
		    String withNoLock = "";
		    // The NOLOCK hint is added only on SQL Server.
		    if (DataAccessHelper.isSQLServer) {
		        withNoLock = "WITH (NOLOCK)";
		    }
		      
		    // Rows are updated in id windows of 50000 starting at 0, so the first window is [0,
		    // 50000). The next window starts at the smallest id at or above the old end: if that
		    // is 73000, the window is [73000, 123000). MIN over no rows is SQL NULL, which getInt
		    // reads as 0, and that ends the loop.
		    String repeatSql = "Select MIN(id) FROM " + tableName + " " + withNoLock + " WHERE id >= ?";
	        String sql = "update B_MASTER_REPOSITORY_ITEM set VALIDATION_LEVEL_IND = tmp.VALIDATION_LEVEL_IND, HAS_ERROR_IND = 2 " +
	        		"from " + tableName + " tmp " +
                    "where B_MASTER_REPOSITORY_ITEM." + "ITEM_ID" + " = tmp." + "ITEM_ID" + " and (tmp.id >= ? and tmp.id < ?)";
            
            stmt = conn.prepareStatement(sql);		      
            repeatSt = conn.prepareStatement(repeatSql);		      
              
		    //update the items block by block of ids.
		    while (done == false) {
		    	stmt.setInt(1, idVal);
		    	stmt.setInt(2, idVal + blockSize);
		        stmt.execute();
		        // Each window is committed on its own, so a failure later on leaves the earlier
		        // windows updated.
		        conn.commit();

		        repeatSt.setInt(1, idVal + blockSize);
		        rs = repeatSt.executeQuery();
		        if (rs.next()) {
		        	idVal = rs.getInt(1);
		        	
		        	if (idVal == 0) {
		        		done = true;
		        	}
		        	rs.close();
		        } else {
		        	done = true;
		        }
		    } //end while
		    
		    repeatSt.close();
		    stmt.close();
		      
		    //drop the temp table.
            try {
            	// IF EXISTS is added only on PostgreSQL; any error while dropping the table is
            	// ignored.
            	if (DataAccessHelper.isPostgreSQL) {
            		ifExistsStr = " IF EXISTS ";
            	}
                stmt = conn.prepareStatement("DROP TABLE " + ifExistsStr  + tableName);
                stmt.execute();
                stmt.close();
    		      
                conn.commit();
            } catch (Exception e) {
                //do nothing
            }
		    
		    RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Done with reset the source repository validationLevelInd for items that were valid only at level " +
		    		RepoPromoteJobSetting.getInstance().getValidateAtLevel(jobId));     
		    
		} catch (Exception e) {
		    logger.log(Level.SEVERE, "resetItemHasErrorInd error = " + e.getMessage());
		    // DO NOTHING
		} finally {
			
	        try {
	            if (stmt != null) {
		            stmt.close();
		        }
	        } catch (Exception ex) {
		        // DO NOTHING
	        }

	        try {
	            if (repeatSt != null) {
		            repeatSt.close();
		        }
	        } catch (Exception ex) {
		        // DO NOTHING
	        }

	        try {
	        	if (connSupplied == false && conn != null) {
	        		conn.close();
	        	}
	        } catch (Exception ex) {
	            //DO NOTHING
	        }					
		}
    }

    /**
     * Deletes the temporary source and target savedSets named in the job settings, each only when
     * its temporary flag is set. Both savedSets are looked up by name alone. A failure on one is
     * logged and does not stop the other, and any other exception is printed and swallowed, so the
     * error paths can call this method without a guard.
     */
    public void cleanTempSavedSet(Long jobId, Bsession bsession) {
   	 
    	logger.log(Level.INFO, "Enter jobId = " + jobId);
    
    	try {
    		if (RepoPromoteJobSetting.getInstance().isSrcSavedSetTempFlag(jobId) == true) {
                //delete the temp source savedSet.	    
	            RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Clean the src repository temp savedSet " + 
	      		     RepoPromoteJobSetting.getInstance().getSrcRepSavedSetName(jobId));
	            
	            try {
	                BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(
	                        RepoPromoteJobSetting.getInstance().getSrcRepSavedSetName(jobId), bsession);
	                if (savedSet != null) {
	                    SavedSetFacade.getInstance().deleteSavedSet(savedSet, bsession);
	                    
		            	RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Done with cleaning the src repository temp savedSet " +
		    	                        RepoPromoteJobSetting.getInstance().getSrcRepSavedSetName(jobId));
	                }
	            } catch (Exception ex) {
	               logger.severe(ex);
		           
		           RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Fail to clean the src repository temp savedSet " +
		    		                        RepoPromoteJobSetting.getInstance().getSrcRepSavedSetName(jobId) +
	                                            " the exception message: " + ex.getMessage());
	            }
    		}
    		
    		if (RepoPromoteJobSetting.getInstance().isTargetSavedSetTempFlag(jobId) == true) {
                //delete the temp target savedSet.
	            RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Start cleaning the target repository temp savedSet " +
    	                        RepoPromoteJobSetting.getInstance().getTargetRepSavedSetName(jobId));
	            
	            try {
		            BsavedSet savedSet = SavedSetFacade.getInstance().getSavedSet(
		                    RepoPromoteJobSetting.getInstance().getTargetRepSavedSetName(jobId), bsession);
		            if (savedSet != null) {
		                SavedSetFacade.getInstance().deleteSavedSet(savedSet, bsession);
		               
						RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Done with cleaning the target repository temp savedSet " +
		    	    			                RepoPromoteJobSetting.getInstance().getTargetRepSavedSetName(jobId));
		            }
	            } catch (Exception ex) {
		            logger.severe(ex);
		      
		            RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).println(" Fail to clean the target repository temp savedSet " +
		    			                RepoPromoteJobSetting.getInstance().getTargetRepSavedSetName(jobId) +
		    			                " the exception message: " + ex.getMessage());
	            }
    		}
    		
		    if (RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId) != null) {
               	RepoPromoteJobSetting.getInstance().getLogFileWriter(jobId).flush();
            }
    	} catch (Exception ex0) {
    		ex0.printStackTrace();
    	}
    }
	
	/**
	 * Runs once validation is over. With jobStatus 1 the history must be VALIDATION_JOB_COMPLETED:
	 * items are then promoted and, when the target savedSet holds items, a snapshot job is started
	 * and the history is left in SNAPSHOT. jobStatus 2 maps to ABORTED, and -1 and -2 map to
	 * ERROR; for any other value the history is stored with its status unchanged. The status is
	 * set on both the passed history and the one held in the settings.
	 */
	public BjobHistory finalizeRepoPromoteSubJobs(Bjob job, int jobStatus, BjobHistory repoPromoteJobHistoryVO,
			Bsession bsession) throws CatalogException {

		logger.log(Level.INFO, "Enter jobId = " + job.getJobId());

		Long jobId = job.getJobId();
		
		RepoPromoteJobSetting curJobSetting = RepoPromoteJobSetting.getInstance();
		
		String targetRepoName = curJobSetting.getTargetRepoName(job.getJobId());
		BmasterRepository targetRepo = null;
		
	    try {
		    // A lookup failure leaves the target repository null, and the job and history are then
		    // attached to null on the paths below.
		    targetRepo = RepositoryFacade.getInstance().getMasterRepository(targetRepoName, bsession);			   
		} catch (Exception ex) {
	        logger.severe("Fail to load the target repository " + targetRepoName);
	        logger.severe(ex);
		}

		curJobSetting.getLogFileWriter(jobId).flush();
		  
		if (jobStatus == 1) {

			//when the validation is done, promote the items from staging to production.
				
			Long thisStatus = repoPromoteJobHistoryVO.getStatus();
			
            logger.info("finalizeRepoPromoteSubJobs ");
			
			// Any other history status means validation did not finish normally, so the temporary
			// savedSets are deleted and the job is stored with ERROR against the target
			// repository.
			if (thisStatus.intValue() != EPIMConstants.VALIDATION_JOB_COMPLETED.intValue()) {

			    logger.severe("thisStatus.intValue() is not EPIMConstants.VALIDATION_JOB_COMPLETED and = " +
                               thisStatus.intValue());
			    logger.info("3 cleanTempSavedSet ");
                cleanTempSavedSet(jobId, bsession);
                
			    job.setStatus(Long.valueOf(-1L));
			    job.setBmasterRepository(targetRepo);

			    repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
			    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
								
				curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
                updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);
			    return repoPromoteJobHistoryVO;
			} else {
				
				logger.info("finalizeRepoPromoteSubJobs VALIDATION_JOB_COMPLETED");
				//create a new logFile for the promote job.
                PrintWriter logFileWriter = createLogWriter(true, repoPromoteJobHistoryVO, null);

                curJobSetting.setLogFileWriter(jobId, logFileWriter);
                
				//Step 1: promote the items from the Staging repository to the Production repository.
				String prodRepoSavedSetName = "";	
				
			    try {
				    // The promote stage is stored before epim_promote_bulk runs so the history
				    // shows it while the procedure works.
				    job.setBatchInd(Long.valueOf(1));
				    job.setStatus(Long.valueOf(100L));

			        repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_PROMOTE_ITEMS);
				    curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_PROMOTE_ITEMS);
			        updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);
				    
					//perform promotion job.
			    	prodRepoSavedSetName = promoteItemsFromStagingToProductionRepo(repoPromoteJobHistoryVO);
                } catch (Exception ex) {
                	logger.severe(ex);
                	
                	logger.info("1 cleanTempSavedSet ");
				    cleanTempSavedSet(job.getJobId(), bsession);

                	job.setStatus(Long.valueOf(-1L));
				    curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
				    job.setBmasterRepository(targetRepo);
				    
				    repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
				    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
		            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);	
		            
		            return repoPromoteJobHistoryVO;
                }
				
				// The procedure returned a target savedSet name, so the items of that set are
				// counted to decide whether a snapshot job is needed.
				if (prodRepoSavedSetName != null && !prodRepoSavedSetName.equals("")) {  //going to do snapshot job for the Prod.
		            logger.info("finalizeRepoPromoteSubJobs prodRepoSavedSetName = " + prodRepoSavedSetName);					    
					//Step 2: create a snapshot population job for the target Prod repository.
					
			    	BsavedSet targetRepoSavedSet = null;
                
			    	long totalItems = 0;
				        //get total item count in the target savedSet
				        try {
				        	targetRepoSavedSet = SavedSetFacade.getInstance().getSavedSet(prodRepoSavedSetName, bsession);

				            if (targetRepoSavedSet != null) {
						        totalItems = SavedSetFacade.getNewInstance().getTotalItems(targetRepoSavedSet.getSavedSetId());
                                curJobSetting.getLogFileWriter(jobId).println("Found total " + String.valueOf(totalItems) +
                                		" items in the savedSet: " + prodRepoSavedSetName);	
                                curJobSetting.getLogFileWriter(jobId).flush();
						    }
				        } catch (Exception ex) {
				            logger.severe(ex);
				
				            curJobSetting.getLogFileWriter(jobId).println("Fail to find the savedSet for the given name: [" +
			            		prodRepoSavedSetName + "] and the exception: " + ex.getMessage());
				            curJobSetting.getLogFileWriter(jobId).flush();
                            
	   			            logger.info("2 cleanTempSavedSet ");
				            cleanTempSavedSet(jobId, bsession);
				            
				            job.setStatus(Long.valueOf(-1L));
				            job.setBmasterRepository(targetRepo);
						    repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
						    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
                            
                            curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
		                    updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);	
		                    
						    return repoPromoteJobHistoryVO;
				        }
				    
				    // With no target savedSet or no items, no snapshot runs and the job completes;
				    // a named but empty savedSet is still recorded as temporary, so the cleanup
				    // after completion deletes it.
				    if (targetRepoSavedSet == null || targetRepoSavedSet.getSavedSetId() == null || totalItems <= 0) {
			            //no snapshot is needed.
		                logger.info("targetRepoSavedSet is null or  totalItems empty");
                        curJobSetting.getLogFileWriter(jobId).println("Finish the promoyte job here becuase of finding no savedSet " +
                        		"for the given name: [" + prodRepoSavedSetName + "]");	
                        curJobSetting.getLogFileWriter(jobId).flush();
                        
					    //Set the temp savedSet name so it can be deleted.
                        if (targetRepoSavedSet != null && targetRepoSavedSet.getName() != null &&
                        		!targetRepoSavedSet.getName().equals("")) {
                            
                            curJobSetting.setTargetRepSavedSetName(jobId, targetRepoSavedSet.getName());
					        curJobSetting.setTargetSavedSetTempFlag(jobId, true);	
                        }					    
                        
					    job.setStatus(Long.valueOf(1L));
					    curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);
					    job.setBmasterRepository(targetRepo);
					    
						repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
						repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);
			            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);	 
				    						
					    return repoPromoteJobHistoryVO;
				    }	
				    
				    //status change to run the snapshot job over the target Prod repository.
				    job.setStatus(EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT);
				    job.setBmasterRepository(targetRepo);
				    
				    repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
				    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT);
				    curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT);
				    
	                updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);						    
	                
	                curJobSetting.getLogFileWriter(jobId).println(Calendar.getInstance().getTime() + ": " +
	                		 		"Start the snapshot job for the target repository: [" +
				                    (targetRepo == null ? "" : targetRepo.getName())  + "] and savedSet name: [" +
					                prodRepoSavedSetName + "]");
	                curJobSetting.getLogFileWriter(jobId).println("");
	                curJobSetting.getLogFileWriter(jobId).flush();
	                
	                //Set the temp savedSet name so it can be deleted.
				    curJobSetting.setTargetRepSavedSetName(jobId, targetRepoSavedSet.getName());
				    curJobSetting.setTargetSavedSetTempFlag(jobId, true);

				    //define and run the snapshot job.
				    logger.info(" before startProdRepoSnapshotJob for the prod repo for the jobId = "+ job.getJobId());
				    // The snapshot start counts as failed only if it returns false while the
				    // history status is still SNAPSHOT; then the temporary savedSets are deleted
				    // and the job is stored with ERROR.
				    if (startProdRepoSnapshotJob(job, jobStatus, repoPromoteJobHistoryVO, targetRepoSavedSet.getSavedSetId(), bsession) == false
				    		&& EPIMConstants.REPO_PROMOTE_JOB_SNAPSHOT.equals(repoPromoteJobHistoryVO.getStatus())) {
				        logger.severe("Fail to start the snapshot job for the prod repo for the jobId = " + job.getJobId());
				        curJobSetting.getLogFileWriter(jobId).println("Fail to start the snapshot job. Stop the job with error.");
				        curJobSetting.getLogFileWriter(jobId).flush();
				        cleanTempSavedSet(jobId, bsession);

				        job.setStatus(Long.valueOf(-1L));
				        curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
				        repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
				        updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);

				        return repoPromoteJobHistoryVO;
				    }
				    logger.info("After define the snapshot job for the prod repo for the jobId = "+ job.getJobId());
					
				} else {
		            logger.info("JOB_STATUS_DONE ");
					// An empty or null savedSet name from the procedure ends the job as COMPLETED
					// without a snapshot.
					job.setStatus(Long.valueOf(1L));
				    curJobSetting.getRepoPromoteJobHistoryVO(jobId).setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);
				    job.setBmasterRepository(targetRepo);
					
					repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
					repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_COMPLETED);
		            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);	
				}
			}
		} else {
			// For the non-success statuses the temporary savedSets are deleted before the history
			// is stored against the target repository.
			if (jobStatus == 2) {		
			    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ABORTED);
                logger.info("4 cleanTempSavedSet ");
			    cleanTempSavedSet(jobId, bsession);				    
			} else if (jobStatus == -1 || jobStatus == -2) {
			    repoPromoteJobHistoryVO.setStatus(EPIMConstants.REPO_PROMOTE_JOB_ERROR);
                logger.info("5 cleanTempSavedSet ");
			    cleanTempSavedSet(jobId, bsession);
            }
            
		    job.setBmasterRepository(targetRepo);
		    repoPromoteJobHistoryVO.setBmasterRepository(targetRepo);
			
            updateRepoPromoteJobHistoryStatus(job, repoPromoteJobHistoryVO, bsession);	            
		}
		
		logger.log(Level.INFO, "Exit jobId=" + job.getJobId());
		
		return repoPromoteJobHistoryVO;
	}
	
	/**
	 * Opens the job log at CatalogReplaceAllEngine.logPath plus the history's log file name,
	 * appending when append is true, with autoflush on println. The encoding field is used, with
	 * UTF-8 when that name is unsupported. Returns null when the history or its log file name is
	 * missing or empty, and turns an IOException into a CatalogException.
	 */
	protected PrintWriter createLogWriter(boolean append, BjobHistory repoPromoteJobHistory, Bsession bsession)
		throws CatalogException {

	    logger.log(Level.INFO, "Enter");

		PrintWriter logFileWriter = null;

		if (repoPromoteJobHistory != null && repoPromoteJobHistory.getLogfile() != null && repoPromoteJobHistory.getLogfile().length() > 0) {
	      
			String logFileFullPath = FileUtility.getValidPathString(CatalogReplaceAllEngine.logPath) + repoPromoteJobHistory.getLogfile();
		
		    logger.log(Level.INFO, "LogFile path:" + logFileFullPath);

	      try {
	          FileOutputStream out = new FileOutputStream(logFileFullPath, append);
	          try {

	              logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
	          } catch (UnsupportedEncodingException e) {
	        	  logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding",
															                       bsession),
                                                            encoding));
	              logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
	          }
	      } catch (IOException ioe) {
			  Object [] vargs = {logFileFullPath};		    
			  
			  throw new CatalogException("catalog.repoPromote", "catalog.error.setLogFile", vargs, ioe, bsession);
	      }
		}
		
	    logger.log(Level.INFO, "Exit");

	    return logFileWriter;
	}
	/**
	 * This helper and the two below lock the engine instance and do nothing when the writer is
	 * null.
	 */
	protected synchronized void writeLog(PrintWriter logFileWriter, String msg) {
		if (logFileWriter != null) {
			logFileWriter.println(msg);
			logFileWriter.flush();
		}
	}
	
	protected synchronized void flushLog(PrintWriter logFileWriter) {
		if (logFileWriter != null) {
			logFileWriter.flush();
		}
	}
	
	protected synchronized void closeLog(PrintWriter logFileWriter) {
		if (logFileWriter != null) {
			logFileWriter.close();
		}
	}
	
	/**
	 * Asks JobsFacade whether the job was aborted. A missing history, job or job id, and any
	 * exception from the check, all give false, so the job then continues.
	 */
	protected boolean checkAbortStatus(BjobHistory repoPromoteJobHistory) {

		logger.log(Level.FINE, "check abort status");
		
		boolean abort = false;
		
		try {

			if ( repoPromoteJobHistory != null &&
				 repoPromoteJobHistory.getBjob() != null &&
		         repoPromoteJobHistory.getBjob().getJobId() != null ) {
				
				abort = JobsFacade.getInstance ().checkAbortStatus (repoPromoteJobHistory.getBjob().getJobId());
			}
			
			logger.log(Level.FINE, "check abort status="+abort);
			
		} catch (Exception e) {
			// Do nothing
		}
		
		return abort;
	}
	
	/**
	 * Stores the job and its history together while holding historyLock. A history without an id
	 * is not stored at all, and a CatalogException from the store is rethrown wrapped with the
	 * repoPromoteHistoryStatus key.
	 */
	protected void updateRepoPromoteJobHistoryStatus(Bjob repoJob, BjobHistory repoPromoteJobHistory, Bsession bsession ) throws CatalogException {

		try {

		    synchronized (historyLock) {

			    if ( repoPromoteJobHistory != null &&
				     repoPromoteJobHistory.getJobHistoryId() != null ) {
				
				    JobsFacade.getInstance().storeJobAndJobHistory(repoJob, repoPromoteJobHistory, bsession);
		        }
			}
		
		} catch (CatalogException ex) {

			Object [] vargs = {};
		    
			throw new CatalogException("catalog.repoPromote", "catalog.repoPromote.repoPromoteHistoryStatus",
				                       vargs, ex, bsession);
		}		    
	}
	
	//build BtextSearchConfig and BtextSearchConfigAttr from the job arguments.
	private static BtextSearchConfig getTopTextSearchConfigObj(String txtSearchConfigIdStr, String txtSearchConfigOpStr,
			ArrayList<String> txtSearchConfigAttrList, Bsession bsession) {
	    // Each argument string is parsed as
	    // textSearchConfigAttrId;linkId-formatAttrId+itemStateColumn:searchType,value1, with an
	    // optional _SVT_type_SVT_ after the colon and an optional _DEF_VAL2_value2 at the end. For
	    // "0;0-15+0:3,abc" this gives link 0, format attribute 15, item state 0, search type 3 and
	    // value "abc". The result is null when there are no strings, no condition was built or an
	    // exception was printed.
	    BtextSearchConfig tsc = null;
		try  {
		    FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();
		    HashSet<BtextSearchConfigAttr> textSearchConfigAttrsHashSet = new HashSet<BtextSearchConfigAttr>();
		
		    if (txtSearchConfigIdStr != null && txtSearchConfigAttrList != null && txtSearchConfigAttrList.size() > 0) {
	            Iterator<String> iter = txtSearchConfigAttrList.iterator();
	            int fakeId = 0;
	            
                while (iter.hasNext()) {
				    String attrValuesStr = iter.next();
				    // Each string gets its own negative id, -1 for the first, -2 for the second
				    // and so on; the count moves on for skipped strings as well, since the
				    // decrement comes before the check.
				    fakeId--;
				
		    	    int semicPosition = attrValuesStr.indexOf(";");
				    int dashPosition = attrValuesStr.indexOf("-", semicPosition + 1);
				    int plusPosition = attrValuesStr.indexOf("+");
				    int colonPosition = attrValuesStr.indexOf(":");
		    	    int commaPosition = attrValuesStr.indexOf(",");
		    	    int amperPosition = attrValuesStr.indexOf("_DEF_VAL2_");
		    	    
		    	    //search value type
		    	    int searchValueTypePos = attrValuesStr.indexOf("_SVT_");
		    	    int searchValueTypeAdd = 0;
		    	    String searchValueTypeStr = "";
		    	    
		    	    // For "0;0-15+0:_SVT_D_SVT_3,x" the type is "D", and the 11 characters of the
		    	    // markers and type are skipped after the colon, so the search type is read as
		    	    // "3". A marker at position 0 is not recognized.
		    	    if (searchValueTypePos > 0) {
		    	        int nextSVTPos = attrValuesStr.indexOf("_SVT_", searchValueTypePos + 5);
		    	        
		    	        searchValueTypeStr = attrValuesStr.substring(searchValueTypePos + 5, nextSVTPos);		    	        
		    	        searchValueTypeAdd = 10 + searchValueTypeStr.length(); //5 for Start + 5 for End + length of the svtStr.
		    	    }
                    
				    String textSearchConfigAttrIdStr =  attrValuesStr.substring(0, semicPosition);
                    String linkRelationshipIdStr =  attrValuesStr.substring(semicPosition + 1, dashPosition);
                    String formatAttrIdStr =  attrValuesStr.substring(dashPosition + 1, plusPosition);
                    String itemStateColumnStr =  attrValuesStr.substring(plusPosition + 1, colonPosition);
                    String searchTypeCodeStr =  attrValuesStr.substring(colonPosition + searchValueTypeAdd + 1, commaPosition);
                    String value1Str =  attrValuesStr.substring(commaPosition + 1);
                    String value2Str = "";
                    
                    // A search type of -1 is stored as 0.
                    if (searchTypeCodeStr.equals("-1")) {
		    	        searchTypeCodeStr = "0";
                    }
                    
                    if (validSearchCondition(textSearchConfigAttrIdStr, linkRelationshipIdStr, formatAttrIdStr,
				        itemStateColumnStr, searchTypeCodeStr) == false) {
                    	continue;
                    }
                    
                    // The config object is created with the first string that passes the check; an
                    // operator that is not a number is printed and left unset.
                    if (tsc == null) {
	                    tsc = new BtextSearchConfig();
	                    
	                    if (txtSearchConfigOpStr != null && !txtSearchConfigOpStr.equals("")) {
	                    	try {    
	                    		tsc.setAndOrInd(Long.valueOf(txtSearchConfigOpStr));
		                    } catch (Exception ex) {
		                        ex.printStackTrace();
		                    }
	                    }
                    }

                    // For search type 22, a value part such as "10_DEF_VAL2_20" is split into 10
                    // and 20; for other types the whole text after the comma is value1.
                    if (searchTypeCodeStr.equals("22") && amperPosition > 0) {
				        value1Str =  attrValuesStr.substring(commaPosition + 1, amperPosition);
				        value2Str =  attrValuesStr.substring(amperPosition + "_DEF_VAL2_".length());
                    }
							  
                    BtextSearchConfigAttr tsca = new BtextSearchConfigAttr();
                    tsca.setTextSearchConfigAttrId(Long.valueOf(fakeId));
				
                    textSearchConfigAttrsHashSet.add(tsca);
                    tsca.setDefaultValue(value1Str);
                    tsca.setDefaultValue2(value2Str);
                    tsca.setSearchValueType(searchValueTypeStr);

			        // The value "0" for the format attribute, link relationship or item state
			        // column means that part is not set on the condition.
			        if (! formatAttrIdStr.equalsIgnoreCase("0")) {
                        BformatAttr fa = fmtAttrManager.getFormatAttrObj(new Long(formatAttrIdStr));
                        tsca.setBformatAttr(fa);
                    }
                    
			        if (! linkRelationshipIdStr.equalsIgnoreCase("0")) {
                        BlinkRelationship blr = RepositoryLinkFacade.getInstance().getLinkRelationship(new Long(linkRelationshipIdStr), bsession);
                        tsca.setBlinkRelationship(blr);
                    }
                    if (! itemStateColumnStr.equalsIgnoreCase("0")) {
                        tsca.setItemStateColumn(new Long(itemStateColumnStr));
                    }

                    tsca.setSearchTypeCode(new Long(searchTypeCodeStr));                    
                }
	            
	            // No condition was kept, so no search is done and the caller falls back to the
	            // savedSet or the stored procedure.
	            if (textSearchConfigAttrsHashSet == null || textSearchConfigAttrsHashSet.size() == 0)  {
	            	tsc = null;
	            	return tsc;
	            }
	            
	            if (tsc != null) {
	               tsc.setBtextSearchConfigAttrs(textSearchConfigAttrsHashSet);
	            }
            }
		} catch (Exception ex) {
			ex.printStackTrace(); 
	    }

          return tsc;
	}
	
	/**
	 * Returns false only when the attribute id, link id, format attribute id and item state column
	 * are all "0" and the search type is "-1"; any other combination counts as a condition.
	 */
	private static boolean validSearchCondition(String textSearchConfigAttrIdStr, String linkRelationshipIdStr,
			 String formatAttrIdStr,
			 String itemStateColumnStr,
			 String searchTypeCodeStr) {
		 
	    boolean retVal = true;
	    if (textSearchConfigAttrIdStr != null && textSearchConfigAttrIdStr.equals("0") &&
	        linkRelationshipIdStr != null && linkRelationshipIdStr.equals("0") &&
	        formatAttrIdStr != null && formatAttrIdStr.equals("0") &&
	        itemStateColumnStr != null && itemStateColumnStr.equals("0") &&
	        searchTypeCodeStr != null && searchTypeCodeStr.equals("-1")) {
	        
	    	retVal = false;
	    }
	    
	    return retVal;
    }
	
	//create a temporary savedSet holding the items found by the given search configuration.
	private BsavedSet createTempSavedSet(Long jobId, BjobHistory jobHistory, MasterRepositoryObject repoDetailObj,
	   BaseCatalog baseCatalog, BsavedSet savedSet, BtextSearchConfig tsConfig, String savedSetName, String savedSetDesc,
	   PrintWriter logFileWriter, Bsession bsession, Session session) {
		// Creates a shared temporary savedSet, stores it without items, then asks getItemIdList
		// only for the search query string. That query, trimmed by composeRepoItemsIdsQuery, is
		// read page by page through ItemIdPager, and each item id is inserted into
		// B_SAVED_SET_ITEM. Errors are printed and the savedSet as stored so far is returned; a
		// list without a query string returns null.
		BsavedSet bss = new BsavedSet();
      				
        CustomDbConnection customConnection = null;
		PreparedStatement st = null;	
	    try {
	    	
		    customConnection = new CustomDbConnection();
		      
	        Connection conn = customConnection.getConnection();

	        SavedSetFacade sf = SavedSetFacade.getNewInstance();
	     	 
	        //Get itemIds from the repository object based on the given savedSet criteria, then add them to the savedSet.
	        ArrayList<Long> repoIdList = new ArrayList<Long>();
	        
	        if (repoDetailObj != null) {
                repoIdList.add(repoDetailObj.getMasterRepository().getMasterRepositoryId());
            }
	     			     	 
	        bss.setBuser(bsession.getBuser());
	        bss.setSharedInd(Long.valueOf(1));   //shared throughout the whole system
            bss.setName(savedSetName); 
            bss.setDescription(savedSetDesc);
            bss.setTemporaryInd(Long.valueOf(1)); //temporary savedSet
				    
            //store the saved set without items
            bss = sf.storeSavedSet(bss, repoIdList, bsession);
				
			int startRow = 1;
            int endRow = PAGE_SIZE;
		 				
            ArrayList<BtextSearchConfig> textSearchConfigList = new ArrayList<BtextSearchConfig>();
            textSearchConfigList.add(tsConfig);
				
            boolean returnQueryStringOnly = true;

            BpendingRequest pendingRequest = null;
            
            SortCriteria singleSort = null;
            
            boolean allColumnsParm = true;
	        long sTime = System.currentTimeMillis();
	        
            CustomRepositoryItemList  repoList = repositoryDataFacade.getItemIdList(repoDetailObj, baseCatalog,
			              savedSet, pendingRequest, textSearchConfigList, 
			              singleSort, allColumnsParm, startRow, endRow, bsession, returnQueryStringOnly);
				
				logger.log(Level.INFO, "getItemIdList PTime = " + (System.currentTimeMillis() - sTime));
				// No matching rows: the savedSet is returned already stored but with no items.
				if (repoList == null || repoList.getTotalRows() == null || repoList.getTotalRows() <= 0) return bss;
				
				String sql = "INSERT into B_SAVED_SET_ITEM (SAVED_SET_ID, ITEM_ID) values (?,?)";		
				
                st = conn.prepareStatement(sql);

                st.setLong(1, bss.getSavedSetId());
                
                Long itemId = null;
                
                int COMMIT_SIZE = 200;
            
                long totalItems = repoList.getTotalRows();
			
                logger.log(Level.INFO,"getItemIdList totalItems = " + totalItems);					
            
                try {
		            startRow = 1;
			        endRow = PAGE_SIZE;
			 
			        if (repoList != null && repoList.getTotalRows() != null && repoList.getQueryString() != null ) {
                        //Query repoItemList to retrieve the itemIds in smaller segments at a time.
				        String query = composeRepoItemsIdsQuery(repoList);

				        logger.log(Level.INFO, "RepoItemsIdsQuery query : " + query);
				        ItemIdPager pager = new ItemIdPager(conn, query, PAGE_SIZE, jobId.longValue());
				        pager.executeQuery();
					
				        boolean done = false;

				        int fetchCount = 0;
						
					    logger.log(Level.FINE, "Start loop through items");
					
					    while (done == false) {
						
						    ArrayList<Long> itemList = pager.getNextPage();
							
						    fetchCount = itemList.size();
							
						    if (fetchCount == 0) {
							   done = true;
							   logger.log(Level.FINE, "no more items to process.");
						   
						    } else  {
						      logger.log(Level.FINE,"add itemIds to savedSet - loop startRow" +
							                        startRow + " fetchCount " + fetchCount);

						      //add the repoItem Id to the savedSet right after each block.
                              try {
				        	      int cnt = 0;
				        	      Iterator<Long> itemIter = itemList.iterator();
				        	      while (itemIter.hasNext()) {
				        		      cnt++;
				        		      itemId = itemIter.next();
                        
				        		      st.setLong(2, itemId);
                        
				        		      st.execute();
                        			
				        		      // The counter passes 200 on the 201st insert, so a commit
				        		      // follows every 201 inserts, and each page ends with a
				        		      // further commit.
				        		      if (cnt > COMMIT_SIZE ) {
				        			      cnt = 0;
				        			      conn.commit();
				        		      }
				        	      }

				        	      conn.commit();
                        
				              } catch (Exception e) {
				        	      logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				              } 
								
					          // The row bounds are used only in the log messages; the pager tracks
					          // its own position.
					          startRow = endRow + 1;
					          endRow += PAGE_SIZE;			  
							
					          logger.log(Level.FINE,"add itemIds to savedSet startRow " + startRow + " items out of " +
							                        totalItems + " items");
						
				     	      flushLog(logFileWriter);
									
						      //Check whether the job was aborted. 
					          if (checkAbortStatus(jobHistory) == true) {
				    		     RepoPromoteJobSetting.getInstance().abort(jobId);
				    	         logger.log(Level.INFO, "aborted");
				    	         done = true;
			                  }
			              } //end of else				
				    } //end of while				
					
				    pager.cleanUp();
				    logger.log(Level.INFO, "Exit");
                } else {
				    logger.log(Level.SEVERE, "CustomRepositoryItemList is null");
                	return null;
				}				
            } catch (Exception e) {
			    logger.log(Level.SEVERE, "Exception: " + e.getMessage());
			    throw e;
			}
            
        } catch (Exception ex) {
		   ex.printStackTrace();
	   } finally {
           try {
           	   if (st != null) {
           	       st.close();
           	   }
           } catch (Exception ex) {
           	//Do nothing.
           }
           try {
               if (customConnection != null) {
               	   customConnection.closeIfLocal();
               }
           } catch (Exception ex) {
        	   //Do nothing
           }
	       
           try {
		       logFileWriter.flush();
		   } catch (Exception ex0) {
		   	//Do nothing
		   }
	   }
	   
	   return bss;
	}
	
	/**
	 * Keeps the query from "SELECT DISTINCT " up to two characters before the last "DIST_F", both
	 * found case-insensitively. For "SELECT DISTINCT x.ITEM_ID, DIST_F1 FROM t" this gives "SELECT
	 * DISTINCT x.ITEM_ID", dropping the ", " and everything after it.
	 */
	private String composeRepoItemsIdsQuery(CustomRepositoryItemList repoItemList) throws Exception {
		String query = null;
		String queryUC = null;
		
		if (repoItemList != null && repoItemList.getQueryString() != null) {
			query = repoItemList.getQueryString();
			queryUC = query.toUpperCase();
	     
			int beginPos = queryUC.indexOf("SELECT DISTINCT ");
			int endPos = queryUC.lastIndexOf("DIST_F"); 
		 
			query = query.substring(beginPos, endPos-2);
		}

		return query;
	}

}
