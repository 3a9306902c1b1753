package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.BviewColumn;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInExtAttrViewInfo;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class CatalogSyncInEngine {
	
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");

	protected static final int PAGE_SIZE;
	
	static {
		// This is read once at class load and sets the number of item ids sent in each batch
		// message. A non-numeric value fails class initialization.
		String pageSize = env.getConfig("catalog.page.size", "50");
		PAGE_SIZE = Integer.parseInt(pageSize);
	}
	
	
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static RepositoryItemFacade  repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();

    
	protected BjobHistory syncInHistoryVO;
	
	protected Bsession bsession;
    
    //sync operation fields
    protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
    protected ArrayList<String> nonPriKeyList = new ArrayList<String>();
    protected boolean canDelete = false;
    protected boolean canUpdate = false;
    protected boolean canInsert = false;
    protected String updatesTableName = null;    
    protected BmasterRepository repObj = new BmasterRepository();
    protected Bview viewVO = new Bview();
    
    protected PrintWriter logFileWriter = null;
    
    protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();
    private SessionFactory factory;

    /**
     * Starts the multi-threaded sync in job into the item repository.
     * Sends one JMS batch message per page of item ids from the updates table.
     */     
    public boolean syncInMultiThreadJob(BjobHistory syncInHistory, String updatesTable, boolean allowDelete, boolean allowUpdate, HashMap<Long, String> priKeys, ArrayList<String> nonPriKeys, BmasterRepository repository, Bview view, boolean allowInsert, String logFileWriterName, boolean firstTimeSync, boolean useAlternateKeys, HashMap<String, Long> syncOptions, ImportOptionsObj importOptions, String taxNodeValue, boolean mustAddTaxNodeCol) throws CatalogException {
    	logger.log(Level.INFO, "Enter");
    	CustomHibernateSession chSession = null;
    	CustomDbConnection customConnection = null;
    	JMSConnectionCustomObj jmsConnectionCustomObj = null;     
    	
    	boolean result = true;
    	
    	long jobStartTime = System.currentTimeMillis();
    	
    	// This check runs before any connection or session is opened, so the finally block has
    	// nothing to release on this path.
    	if ((syncInHistory == null) || (syncInHistory.getBjob() == null) || (syncInHistory.getBjob().getJobId() == null)) {
    		result = false;
    		Object[] vargs = {};
    		throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);                 
    	}

    	try {
    		factory = DataAccessManager.getFactory();
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();

            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
    	    
            this.syncInHistoryVO = syncInHistory;
            this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);
            this.updatesTableName = updatesTable;
            this.syncOptionInds = syncOptions;
            this.canDelete = allowDelete;
            this.canUpdate = allowUpdate;
            this.canInsert = allowInsert;
            this.repObj = repository;
            this.viewVO = view;
            
            logger.log(Level.FINE, "Initialize syncIn job settings");
            
            // The job log writer must exist before the first writeLog call and before the settings
            // are initialized, since later steps write to it.
            this.logFileWriter = createLogWriter(logFileWriterName, true);         
		
            writeLog(Calendar.getInstance().getTime() + ": starting batch import process");
            
            //Initialize some syncIn parameters
            this.initializeSyncInSettings(conn);  
            
            String basicInd = null;
            String mediaPlaceInd = "1";

            String mediaZipFileName = null;            

            String keepValuesSyncIn = null;
            
            // When the job has no additional XML data, or the data has no hash, the basic and
            // keep-values indicators stay null and are stored as null.
            JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(syncInHistory.getBjob().getAdditionalXmlData());
            if (jobXmlObj != null) {
            	HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
            	if (dataHash != null) {
            		basicInd = (String)dataHash.get("SYNC_IN_BASIC_IND");
            		keepValuesSyncIn = (String)dataHash.get("SYNC_IN_KEEP_DATA_IND");
            	}
            }     
            
            MasterRepositoryObject masterRepositoryObj = repositoryFacade.getMasterRepositoryObjectByName(repository.getName(),bsession);
            HashMap<Long, String> autoGenColNameMap = getAutoGenColNameMap(masterRepositoryObj, bsession);
            	
            // Test to see if we should abort the job after updating the status above to RUNNING
            if (this.checkAbortStatus() == true) {
    			logger.log(Level.FINE, "abort after updating history status");
    			this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
    			this.updateSyncInHistoryStatus(session);
    			return false; 
            }	       
            
            SyncInExtAttrViewInfo syncInExtAttrViewInfo = new SyncInExtAttrViewInfo();
            
	        	// importOptions must not be null, since it is dereferenced here and throughout the
	        	// rest of the method.
	        	HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = setLinkedViewCols(importOptions.getLinkRelSync(), syncInExtAttrViewInfo, conn, bsession, session);  
	        	
			List<BruleMapping> preSaveRuleList = RuleFacade.getInstance().getPreSaveRuleMappingListByRepoId(masterRepositoryObj.getMasterRepository().getMasterRepositoryId(), bsession);
            
	        boolean permissionToInsert = userHasPermissionToInsert(syncInHistory.getBjob(), masterRepositoryObj.getMasterRepository(), bsession);

	        int totalItems = getImportTotalCount(conn, updatesTable);
	        
            // The delete table is created before any batch is sent. Because CREATE TABLE has no
            // existence check, a table left over from the same job id makes this throw.
            if (allowDelete) {
            		createDeleteItemTable(syncInHistory.getBjob().getJobId(), conn);
            }
            
            Long savedSetId = importOptions.getSavedSetId();
            
						// Batches run when a saved set id is given or the job is not
						// saved-set-only. Saved-set-only with no saved set id sends no batch; it
						// only writes the error to the job log and makes the method return false.
						if ((savedSetId != null) || (importOptions.getIsSavedSetOnly() == false)) {
						    logger.log(Level.INFO, "Store syncIn job settings");
						
						boolean isSqlServer = false;
						if (DataAccessHelper.isSQLServer){
							isSqlServer = true;
						}
						 
				        Bsession thisJobUserSession = getJobUserSession(bsession, syncInHistoryVO.getBjob());
				        HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();
				        HashMap<String, String> attrDefaultMap = initializeAttrDefaultValues(repository.getRepositoryId(), attrDefaultOverrideMap, syncInHistoryVO.getBjob().getJobId(), conn, thisJobUserSession);
				        
				        // The primary key names are changed for attribute defaults only when
				        // alternate primary keys are not allowed. Otherwise the caller's map is
				        // used as given.
				        if (importOptions.getShouldAllowAlternatePrimaryKeys() == false) {
				        	priKeys = alterPriKeyNamesForDefaults (masterRepositoryObj, priKeys, attrDefaultMap);
				        }
				        			
		            	//Post the job and sync-in settings to a shared object read by the batch threads.
		            SyncInJobSetting.getInstance().setSyncInJobSetting(syncInHistoryVO.getBjob().getJobId(), syncInHistoryVO, logFileWriter, updatesTable, priKeys, nonPriKeys, allowDelete, allowUpdate, repository, view, syncOptionInds, allowInsert, firstTimeSync, isSqlServer, useAlternateKeys, linkedViewCols,importOptions,taxNodeValue,mustAddTaxNodeCol,attrDefaultMap,null,null,null,null,null,mediaZipFileName,mediaPlaceInd,basicInd,keepValuesSyncIn,autoGenColNameMap,null,null,null,null);
		            logger.log(Level.FINE, "Start loop through batches");
	
		            SyncInJobSetting.getInstance().setPermissionToInsert(syncInHistoryVO.getBjob().getJobId(), permissionToInsert);           
				        SyncInJobSetting.getInstance().setAttrDefaultOverrideMap(syncInHistoryVO.getBjob().getJobId(), attrDefaultOverrideMap);	
				        SyncInJobSetting.getInstance().setColPositionToFNameMap(syncInHistoryVO.getBjob().getJobId(), importOptions.getColPositionToFNameMap());	
				        SyncInJobSetting.getInstance().setErrorFileWriter(syncInHistoryVO.getBjob().getJobId(), importOptions.getErrorFileWriter());
				        SyncInJobSetting.getInstance().setSyncInExtAttrViewInfo(syncInHistoryVO.getBjob().getJobId(), syncInExtAttrViewInfo);
				        SyncInJobSetting.getInstance().setPreSaveRuleList(syncInHistoryVO.getBjob().getJobId(), preSaveRuleList);
				        
				        
						// The language is stored only when it is non-blank after trimming.
						if (importOptions.getSyncToLanguage()!= null && importOptions.getSyncToLanguage().trim().length() > 0) {
							SyncInJobSetting.getInstance().setMultiLanguageSelection(syncInHistoryVO.getBjob().getJobId(), importOptions.getSyncToLanguage());	
						}
						doCheckForChangedDataSettings(importOptions, repository.getName(), syncInHistoryVO.getBjob().getJobId());
						Bsession userSession = getUserSession(bsession);
			         	// The owner code set map and the user's group map are cached only when an
			         	// owner edit check applies and the repository has an owner attribute.
			         	if (repositoryItemFacade.needCheckOwnerEditPermision(masterRepositoryObj, userSession) && (masterRepositoryObj.getOwnerFmtAttr() != null))	{
			         		//Cache the owner attribute code set details and the current user's group map for the batch threads
		        			OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(masterRepositoryObj.getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, userSession);
		        			HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(userSession);
		        			SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(syncInHistoryVO.getBjob().getJobId(), ownerFmtAttrCodeSetMap);
		        			SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(syncInHistoryVO.getBjob().getJobId(), curUserGroupNameToIdMap);
			         	}
			        	HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
						// System users get a null attribute security map. The null is still
						// stored, so a job always has an entry.
						if(!DataAccessHelper.isSystemUser(userSession.getBuser())) {
							SecurityFacade securityFacade = SecurityFacade.getNewInstance();
							attrSecurityMap = securityFacade.getAttrSecurityMap(masterRepositoryObj.getMasterRepository().getRepositoryId(), 0, userSession);
						}
						SyncInJobSetting.getInstance().setAttrSecurityMap(syncInHistoryVO.getBjob().getJobId(), attrSecurityMap);
							
				        MasterDetailObject mdo = repositoryFacade.getMasterDetail(repObj.getMasterRepositoryId(), userSession);
				        handleDynamicAttrCache(mdo, priKeyNames, nonPriKeyList, userSession);
		            
				        String itemIdStr = "item_id";
				        if (importOptions.getViewPltTableName() != null && importOptions.getViewPltTableName().length() > 0) {
				        		itemIdStr = "id";
				        }
				        // Ordering by the id column keeps the page contents the same for the whole
				        // paging run. The id column is "id" when a view table name is set and
				        // "item_id" otherwise.
				        String query = "select "+itemIdStr+" from "+updatesTable+" order by "+itemIdStr ;
		            logger.log(Level.FINE, "sync in query:"+query);
		
		    		ItemIdPager pager = new ItemIdPager(conn, query, PAGE_SIZE, syncInHistoryVO.getBjob().getJobId());
		            pager.executeQuery();
	            
		            // startRow and endRow are never given to the pager, which tracks its own
		            // position; they only feed log text. With PAGE_SIZE 50, after the first batch
		            // startRow is 51 and endRow is 100.
		            int startRow = 1;
		            int endRow   = PAGE_SIZE;
		            long batchId = 0;   
		            boolean done = false;
		            int fetchCount = 0;
		    		// One JMS connection is shared by all batch notifications of this job
		    		jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
		            while (!done) {
		            		ArrayList<Long> itemList = pager.getNextPage();
		            		fetchCount = itemList.size();
		            		// An empty page ends the loop. An empty updates table sends no message
		            		// at all, and batchId stays 0 in the "batch initialized" log line.
		            		if(fetchCount == 0) {
		            			done = true;
		            			logger.log(Level.FINE, "no more item to process.");
		            			continue;
		            		}
		            		//We've got a batch now, send it to the listener                   
		                    logger.log(Level.FINE, "loop startRow" + startRow);
		                    // Batch ids start at 1 for the first message of each job and rise by
		                    // one per page.
		                    batchId++;
		                    logger.log(Level.FINE, "Send notification of batchid=" + batchId);
							JobsFacade.getNewInstance().sendBatchMessage(syncInHistoryVO.getBjob().getJobId(), 1, new Long(batchId), itemList, bsession, jmsConnectionCustomObj);
		                    
		                    flushLog();
		
		                    //Test for job abort
		                    if (checkAbortStatus() == true) {
		                    		SyncInJobSetting.getInstance().abort(syncInHistoryVO.getBjob().getJobId());
		                    		logger.log(Level.FINE, "Job " + syncInHistoryVO.getBjob().getJobId()+" aborted.");
		                    		done = true;
		                    		continue;
		                    }
		                    startRow = endRow + 1;
		                    endRow += PAGE_SIZE;      	                     	                
	
		                    logger.log(Level.FINE, "Processed " + batchId + " batches with " + (startRow) + " items out of " + totalItems + " items");
		            }
		            pager.cleanUp();
		            logger.log(Level.FINE, "Loop end at startRow = " + startRow);	       
				            
		            logger.log(Level.FINE, "flush log");  
		            
		            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - jobStartTime)));   
		            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), Calendar.getInstance().getTime(), String.valueOf(batchId), String.valueOf(System.currentTimeMillis() - jobStartTime)));
		            
		            flushLog();
					} else {
					    writeLog("");
					    writeLog(MessageHelper.formatMessage("{0}: ERROR: Saved Set Only Option was set, BUT no Saved Set Info was provided.", Calendar.getInstance().getTime()));
					    writeLog("");
					    
					    result = false;
					}
    	} 
    	catch (CatalogException ex) {
    		logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession), ex);
		    result = false;
		    writeLog(env.getMessageByLocale("catalog.syncIn.failed", bsession));	
		    // Only this path reports how many items had been processed when the job failed.
		    writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.processed", bsession), String.valueOf(this.syncInHistoryVO.getProcessingCount())));
		    this.closeLog();
		    Object[] vargs = {};
		    throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);              		
    	}
    	catch (Exception ex) {
    		logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession), ex);
		    result = false;
		    writeLog(env.getMessageByLocale("catalog.syncIn.failed", bsession));	    
		    this.closeLog();
		    Object[] vargs = {};
		    throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);             		

    	} finally {
    		try {
    			if (customConnection!=null) {
    				customConnection.closeIfLocal();
    			}
    		} catch (Exception e) {};
    		try {
    			if (chSession!=null) {
    				chSession.closeIfLocal();
    			}
    		} catch (Exception e) {};
    		if (jmsConnectionCustomObj != null) {
        		try {
        			JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
        		} catch (Exception e) {};
        	}
    	}
    	logger.log(Level.INFO, "Exit");
		return result;
	}
    
    
    private static void handleDynamicAttrCache(MasterDetailObject mdo, HashMap<Long, String> priKeyNames, ArrayList<String> nonPriKeyList, Bsession bsession) throws Exception {
    	Long dynAssocId = null;
        if (mdo.getDynamicControlAttr() != null) {
        	dynAssocId = mdo.getDynamicControlAttr().getBdynAssoc().getDynAssocId();   
        	DataCacheManager.getCustomCodeSetDetailMap(mdo.getDynamicControlAttr().getBcodeSet().getCodeSetId(), bsession);
        	DataCacheManager.getDynamicAssocMap(mdo.getMasterRepository().getBprofile().getProfileId(), mdo.getDynamicControlAttr(), bsession);
        	DataCacheManager.getDaamSequenceMap(dynAssocId, bsession);
        }
    }
    
    //------------------------------------handle store item ids to be deleted data --------------------------
                    
    /**
     * private method used to create a table to store the Id of all items to be 
     * deleted in the current sync-in delete job.
     */
    private static void createDeleteItemTable(Long jobId, Connection conn) throws Exception {
    	logger.log(Level.FINE, "Enter  ");
    	
    	PreparedStatement stmt;
    	
        // The table name is built from the job id, for example job 1234 gives SyncDelete_1234. The
        // change is committed straight away, separate from any item work.
        String sql = "CREATE TABLE SyncDelete_" + jobId.intValue() + " (";            	
        sql += "ITEM_ID" + " " + DataAccessHelper.convertColumnDataType("INTEGER")  + " NOT NULL";       	
        sql += ", PRIMARY KEY (" + "ITEM_ID" + "))";
        
    	logger.log(Level.FINE, "\nSQL Statement: " + sql);
    
    	stmt = conn.prepareStatement(sql);
    	stmt.execute();
    	stmt.close();
    	
    	conn.commit();    	
    	logger.log(Level.FINE, "Exit");
    }
    
    /**
     * private method used to add Id of items to be deleted  to the delete table, used in current sync-in delete job.
     */
    private static void addToDeleteItemTable(long itemId, Long jobId, Connection conn) throws Exception {
    	logger.log(Level.FINE, "Enter - itemId to delete: "+itemId);
    	PreparedStatement stmt = null;  	
    	try {
	    	 String sql = "INSERT INTO SyncDelete_" + jobId.intValue() + " VALUES (" + itemId +")"; 
	    	 logger.log(Level.FINE, "\nSQL Statement: " + sql);   
	    	 stmt = conn.prepareStatement(sql);
	    	 stmt.execute();	 
	    	 stmt.close();
	    	  			
		} catch (Exception e) {
				logger.log(Level.SEVERE, "exception: "+e.getMessage());
		} finally {
	    	try {
                if (stmt!=null) stmt.close();
            } catch (Exception e) {};
    	}
		logger.log(Level.FINE, "Exit");
    }    

    /**
     * private method used to retrieve primary key value string.
     */
    private static String getPriKeyString(HashMap<String, String> priKeyPositionToValueMap, HashMap<Long, String> priKeyPositionToFNameMap, Connection conn) throws Exception {
    	String keyStr = "";
		if ((priKeyPositionToFNameMap != null) && (priKeyPositionToFNameMap.size() > 0) ) {
    		String priKeyFName = priKeyPositionToFNameMap.get(new Long(1));
    		if (priKeyFName != null) {
    			String realName = getAttrName(priKeyFName, conn);
    			keyStr = realName+" = "+priKeyPositionToValueMap.get(priKeyFName);
    		}	
    		priKeyFName = priKeyPositionToFNameMap.get(new Long(2));
    		if (priKeyFName != null) {
    			String realName = getAttrName(priKeyFName, conn);
    			keyStr += ", "+realName+" = "+priKeyPositionToValueMap.get(priKeyFName);
    		}
    		priKeyFName = priKeyPositionToFNameMap.get(new Long(3));
    		if (priKeyFName != null) {
    			String realName = getAttrName(priKeyFName, conn);
    			keyStr += ", "+realName+" = "+priKeyPositionToValueMap.get(priKeyFName);
    		}
    		priKeyFName = priKeyPositionToFNameMap.get(new Long(4));
    		if (priKeyFName != null) {
    			String realName = getAttrName(priKeyFName, conn);
    			keyStr += ", "+realName+" = "+priKeyPositionToValueMap.get(priKeyFName);
    		}
    		priKeyFName = priKeyPositionToFNameMap.get(new Long(5));
    		if (priKeyFName != null) {
    			String realName = getAttrName(priKeyFName, conn);
    			keyStr += ", "+realName+" = "+priKeyPositionToValueMap.get(priKeyFName);
    		}    		
    	}	
    	return keyStr;
    }
}
