package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EPIMUtility;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.hibernate.Session;

/**
 * This class is called to perform
 * the actual shared logic to handle the SyncIn process
 * for the EPIM Catalog Product.
 */
public class CatalogSyncInEngine {
	
	/** EPIM Logger **/
	protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
	
	/** Environment Manager **/
	protected static EnvironmentManager env = EnvironmentManager.getInstance();
	
	/** Repository Facade **/
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();	
	
	/** Repository Data Facade **/
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();	
	
	/** Jobs Facade **/
	protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
	
	/** SavedSet Facade **/
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	
	/** ImportConfig Facade **/
	protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
	
	/* Abort Flag */
	protected boolean abortFlag = false;	
	
	/* Sync in History VO */
	protected BjobHistory syncInHistoryVO;
	
	/** BSession **/
	protected Bsession bsession;
	
	/** A Map of prikey name obtained from Bind Var. */
	protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();		
	
	/** An List of nonPriKeyList attrs obtained from Bind Var. */
	protected ArrayList<String> nonPriKeyList = new ArrayList<String>();		
	
	/* Name of the table that holds the updates */
	protected String updatesTableName = null;
	
	/* Repository Object */
	protected BmasterRepository repObj = new BmasterRepository();
	
	/* VIEW VO */
	protected Bview viewVO = new Bview();
	
	/* Log file writer */
	protected PrintWriter logFileWriter = null;
	
	
	/**
	 * When the job is of type SyncIn with the 'savedSetOnlyInd' = 1
	 * then the table B_SAVED_SET_ITEM is populated using tag in the line
	 * from alternate repository.
	 *
	 * @param BimportConfig iConfig,
	 * @param Long jobId,
	 * @param ImportOptionsObj importOpts,
	 * @param BjobHistory theSyncInHistoryVO
	 * @param TableColumnInfo tci,
	 * @param Connection
	 * @param org.hibernate.Session session,
	 * @param Bsession jobSession
	 * @throws Exception
	 */
	private void syncImportConfigSavedSetOnlyCompletion(BimportConfig iConfig,
			Long jobId, ImportOptionsObj importOpts,
			BjobHistory theSyncInHistoryVO, TableColumnInfo tci, 
			Connection conn, Session session, Bsession jobSession) throws Exception
    {
		logger.log(Level.INFO,"Enter jobId="+jobId);
		PreparedStatement st = null;
		ResultSet rs = null;		    	    
	    try {
	    	// The temp SavedSet is converted to an in-memory User Preference,
	    	// which is used to build a table of the linked items in the
	    	// root repository. Those items are added to the permanent SavedSet
	    	// in the B_SAVED_SET_ITEM table.
	    	ImportUtil importUtil = new ImportUtil();
	    	
	    	// Get Temp SavedSet
	    	BsavedSet tempSavedSet = SavedSetFacade.getNewInstance().getSavedSet(importOpts.getTempSavedSetId(),jobSession);
	    
	    	// Convert to UserPreference
	    	BuserPreference userPref =
	    		importUtil.convertImportTemplateToUserPref(iConfig, tempSavedSet, jobSession);
	    	
	    	// Get Job
	    	Bjob thisJob = jobsFacade.getJob(jobId, jobSession);
	    	
	    	// For this type of import, the UPC column is not passed in
	    	// It is the  link rel tag.
	    	String linkRelForAlternateRepoTag = composeLinkRelForAlternateRepoTag(iConfig);
	    	
	    	// Do EPIM Query
	    	MasterRepositoryObject masterRep =
	    		repositoryFacade.
	    			getMasterRepository(
	    					thisJob.getBmasterRepository().getMasterRepositoryId(), jobSession);
	    	Bprofile profile = masterRep.getMasterRepository().getBprofile();	    		    	
	    	
	    	// Retrieve the SavedSet
	    	BsavedSet savedSet =
	    		SavedSetFacade.getNewInstance().getSavedSet(importOpts.getSavedSetId(), jobSession);
	    	
	    	// Retrieve the CatalogService
	    	BaseCatalog catalog = CatalogFactory.getInstance().getCatalog(profile, jobSession);
	    	
	    	// Construct the temp. table
	    	ArrayList<String> primaryKeyValues = new ArrayList<String>();
	    	
	    	String tempTableName =
	    		repositoryDataFacade.
	    			createSavedSetTableFromAlternateRepo(masterRep,
	    												 primaryKeyValues,
	    												 profile,
	    												 userPref,
	    												 linkRelForAlternateRepoTag,
	    												 importOpts.getTempSavedSetId(),
	    												 savedSet,
	    												 catalog,
	    												 jobSession);
	    	
	    	// Once table populated, move to B_SAVED_SET_ITEM TABLE
	    	String sql ="INSERT INTO B_SAVED_SET_ITEM (item_id, " +
	        		    						"saved_Set_Id) " +
					   "select distinct item_id, " + 					   	
						savedSet.getSavedSetId().intValue() +
						" from " + tempTableName;
	    	
	    	st = conn.prepareStatement(sql);
	    	// The first statement is closed here so that the variable can hold the second query,
	    	// which the finally block closes.
	    	conn.commit();
	    	st.execute();
	    	st.close();
	    	
	    	// Write out any UPC/link tag that failed to resolve
	    	sql ="select distinct line_num, source_data from B_SYNC_IN_RESULT " + 
	    			"where job_id="+jobId.intValue() +
	    			" and ACTION='Validate Input'" +
	    			" and line_num = (select distinct  line_num from B_SYNC_IN_RESULT " + 
	    			" where job_id="+jobId.intValue() +
	    			" and ACTION='UPDATE'" +
	    			" and ITEM_ID in (select item_id from B_SAVED_SET_ITEM WHERE SAVED_SET_ID = "+
	    			importOpts.getTempSavedSetId().intValue() +
	    			" and ITEM_ID not in (select " + linkRelForAlternateRepoTag + " from " +
	    			tempTableName + ") ))";
	    	// This lists the input lines of this job that produced an UPDATE on an item in the
	    	// temp SavedSet whose id is absent from the link column of the temp table, so each
	    	// line that yielded no linked root item gets a warning.
	    	st = conn.prepareStatement(sql);
	    	rs = st.executeQuery();
	    	while (rs.next()) {
	    		int lineNum = rs.getInt("line_num");
	    		String sourceData = rs.getString("source_data");
	    		
	    		logger.log(Level.FINE,"...savedSetOnlyInd = 1, BUT did not find item to put into savedSet: " +
	    				sourceData);	    	
	    		writeLog("WARNING: Line: " + lineNum + 
	    				" DID NOT result in linked item in root repository: " +
	    				sourceData);	    		
	    		
	    	}
	    } catch (Exception e) {	    	
	    	// The exception is logged and swallowed, so the method returns normally even when the
	    	// insert fails.
	    	writeLog(env.getMessageByLocale("catalog.syncIn.err.savedset.only", jobSession) +
	    			e.getMessage());
	    	logger.log(Level.SEVERE,
	    			env.getMessageByLocale("catalog.syncIn.err.savedset.only", jobSession) +
	    				e.getMessage());
	    	
	    } finally {
	    	// Only the statement and result set are closed here; the connection was passed in and
	    	// stays open for the caller.
	    	try {
	    		if (rs!=null) {
	    			rs.close();
	    		}
	    	} catch (Exception e) {}
	    	try {
	    		if (st!=null) {
	    			st.close();
	    		}
	    	} catch (Exception e) {}
	    }	    	    
	    logger.log(Level.INFO,"Exit jobId="+jobId);	    
    }		
		
	/**
	 * Adds the items of the repository snapshot that are missing from the
	 * job's source view to the named SavedSet.
	 *
	 * @param thisJob
	 * @param savedSetName
	 * @throws Exception
	 */
	private void produceSavedSetOfRemovedItems(Bjob thisJob, 
											String savedSetName, 
											Bsession jobSession) 
		throws Exception
	{
		logger.log(Level.INFO,"Enter jobId="+thisJob.getJobId());	    
		CustomDbConnection customDbConn =null;		
	    PreparedStatement st = null;
	    try {
	    	ArrayList<String> priKeyFNames = new ArrayList<String>();
	    	boolean okToContinue = true;
	        
	        MasterRepositoryObject mro =
					repositoryFacade.
						getMasterRepository(
								thisJob.getBmasterRepository().getMasterRepositoryId(),
								jobSession);
	        
	        // See if the SavedSetId exists 
	        BsavedSet savedSet= SavedSetFacade.getNewInstance().
	    		getSavedSet(savedSetName,mro.getMasterRepository().getMasterRepositoryId(), jobSession);
	        
	        // A missing SavedSet does not end the method early; the key scan below still runs and
	        // may log its own errors.
	        if (savedSet==null) {
	        	// A Saved Set is supposed to be part of the Special Population
	        	okToContinue = false;	        	
				writeLog(env.getMessageByLocale("catalog.syncIn.removed.item.savedset", jobSession));	
				logger.log(Level.SEVERE,
						env.getMessageByLocale("catalog.syncIn.removed.item.savedset", jobSession));
	        }       
	        
	        // Find the Primary Keys for the repository
	        Iterator<BrepositoryFmtAttrMapping> famIter = 
	        		mro.getRepositoryFmtAttrMappingList().iterator();
	        while (famIter.hasNext()) {
	        	BrepositoryFmtAttrMapping fmtAttrMapping = famIter.next();
	        	BformatAttr formatAttr = fmtAttrMapping.getBformatAttr();	        
	            // Only attributes with a key sequence number above zero are key parts; a null or
	            // zero value means the attribute is not in the key.
	            if ((formatAttr.getPkeySeqNum() != null) && (formatAttr.getPkeySeqNum().intValue() > 0)) {
	            	
	        		if (EPIMUtility.isSeqGenFormatAttr(formatAttr)) {
	        			// The field is a sequence generated field, which implies it is the primary key.
	        			// We do not currently support Savedset based on sequence-keyed repositories.
	                	okToContinue = false;	        	
	    				writeLog(env.getMessageByLocale("catalog.syncIn.failed.savedset.primaryKey", jobSession));	
	    				logger.log(Level.SEVERE,
	    						env.getMessageByLocale("catalog.syncIn.failed.savedset.primaryKey", jobSession));
	        			
	        		} else { 
	        			// Key columns are named F_ plus the format attribute id, so attribute 105
	        			// becomes column F_105 in both the snapshot and the source view. They are
	        			// joined in the order the mapping list returns them.
	        			priKeyFNames.add("F_" + formatAttr.getFormatAttrId());
	        		}
	            }
	        }
	        
	        // The insert runs only when the SavedSet exists and no key is sequence generated.
	        // Otherwise the reasons have already been written to the job log, and nothing is
	        // inserted.
	        if (okToContinue && savedSet!=null) {	        
	        	// Build the SQL statement
	        	String srcName = thisJob.getBview().getFqname();
	        	// The snapshot table name comes from the repository id, so repository 42 reads
	        	// from B_SNAPSHOT_42.
	        	String snapName ="B_SNAPSHOT_"+
	        					mro.getMasterRepository().getMasterRepositoryId();
	    		
	        	String sql = "insert into b_saved_set_item (saved_set_id, item_id) select "+
	        			savedSet.getSavedSetId().intValue();
	        	sql += ", item_id from " + snapName + " snap ";
	        	sql += " LEFT JOIN " + srcName + " src ON (";
	        	// Now add key lookup
	        	Iterator<String> priKeyIter = priKeyFNames.iterator(); 
	    		boolean first = true;
	    		while (priKeyIter.hasNext()) {
	    			String priKeyFname = priKeyIter.next();
	    			if (first) {
	    				first = false;
	    			} else {
	    				sql += " AND ";
	    			}
	    			// The source values are compared with their XML special
	    			// characters converted.
	    			sql += "snap."+priKeyFname + 
	    			" = dbo.epim_convert_xml_special_chars(src."+priKeyFname+")";			
	    		}	
	    		
	    		// Only snapshot rows with no matching source row survive the IS NULL test, so the
	    		// insert adds items that exist in the snapshot but not in the job's view. For
	    		// example, snapshot keys A, B, C against view keys A, C add only B. At least one
	    		// key column is needed; with none, get(0) throws and the catch block reports it as
	    		// a removed-item SavedSet error.
	    		sql += ") WHERE src."+priKeyFNames.get(0)+" IS NULL";
	    		logger.log(Level.INFO,"sql: " + sql);	    	    		
	    		
	    		customDbConn = new CustomDbConnection();
	        	Connection conn = customDbConn.getConnection();
	        	
	        	st = conn.prepareStatement(sql);
	        	st.execute();
	        	conn.commit();
	        	
	        }	        
	    } catch (Exception e) {	    	
	    	writeLog(env.getMessageByLocale("catalog.syncIn.err.removed.item.savedset", jobSession) +
	    			e.getMessage());
	    	logger.log(Level.SEVERE,
	    			env.getMessageByLocale("catalog.syncIn.err.removed.item.savedset", jobSession) +
	    			e.getMessage());
	    	
	    } finally {
	    	try {
	    		if (st != null) {
	    			st.close();
	    		}
	    	} catch (Exception e) {}
	    	try {
	    		if (customDbConn!=null) {
	    			// The connection is released through closeIfLocal in the finally block, so it
	    			// is released whether or not the insert succeeds.
	    			customDbConn.closeIfLocal();
	    		}	    		
	    	} catch (Exception e) {}
	    }
	    logger.log(Level.INFO,"Exit jobId="+thisJob.getJobId());	    
	}
	
	
	/**
	 * This processes the cases where items went missing in the Import.
	 *
	 * @param jobId
	 * @param conn
	 * @param session
	 * @throws Exception
	 */
	private void processDeletes(
			Long jobId, Connection conn, Bsession jobSession,
			Session session, PrintWriter syncLogWriter)
			throws Exception {
		logger.log(Level.INFO,"Enter jobId="+jobId);	    		

		PreparedStatement st = null;
		ResultSet rs = null;
		try {							
			int pltId = 0;		
			// Repository, view and key settings are reloaded from the per-job store into the
			// instance fields. They must be in place before the key values are read from each row.
			repObj = SyncInJobSetting.getInstance().getRepObj(jobId);
			viewVO = SyncInJobSetting.getInstance().getViewVO(jobId);	
			priKeyNames = SyncInJobSetting.getInstance().getPriKeyNames(jobId);
			nonPriKeyList = SyncInJobSetting.getInstance().getNonPriKeyList(jobId);													
			String autoSeqColName = getAutoGenColName(jobId, repObj.getRepositoryId());
			
			int numDeletes = 0;			
			// updatesTableName must already be set. For job 7 this reads the update rows whose
			// item ids are listed in SyncDelete_7.
			String sql = "select * from " + updatesTableName + " where item_id in (";
			sql += "SELECT item_id from SyncDelete_"+jobId.intValue()+")";
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			
			HashMap<String,String> priKeyValues = new HashMap<String,String>();
			HashMap<String,String> nonPriKeyValues = new HashMap<String,String>();
			
			// Progress is reported once the count reaches the batch size
			int batchCommitCount = 0;
			int batchCommitSize = 50;
			 
			// The abort flag is checked once per row, so an abort takes effect between deleted
			// items rather than in the middle of one.
			while (rs.next() & (abortFlag==false)) {
				// The maps are shared across rows, so they are cleared first to keep one row's
				// values from carrying into the next.
				priKeyValues.clear();
				nonPriKeyValues.clear();
				pltId = rs.getInt("ID");	
				priKeyValues = setPriKeyValues(priKeyNames, priKeyValues, rs, autoSeqColName, jobId, pltId, conn, null, null, null,null);
				numDeletes += secondTimeSyncInHandleDeletedItem(viewVO, repObj, conn, priKeyNames, priKeyValues, syncLogWriter, jobSession, session);
				
				batchCommitCount = batchCommitCount + numDeletes;
				
				if (batchCommitCount >= batchCommitSize) {
					batchCommitCount = 0;
					// Show message that items have been deleted
					writeLog("      " + numDeletes + " Items have been Deleted.");
				}
			}	
			writeLog("      " + numDeletes + " Items have been Deleted.");
			// Set the syncIn History Count
			SyncInJobSetting.getInstance().updateSyncInHistoryCount(jobId, numDeletes, 0, 0,
														0, numDeletes, 0); 			
			// The counts are stored before the history status is updated, so the status is updated
			// only after the counts are written.
			updateSyncInHistoryStatus(session);
			
		} catch (Exception e) {
			
			// Errors are logged and not rethrown, so the caller carries on as if the deletes had
			// finished.
			writeLog((" ** Error during handling of deleted Items: " + e.getMessage()));			
			logger.log(Level.SEVERE,(" ** Error during handling of deleted Items: " + e.getMessage()));
			
		} finally {
			
			try {			
				if (rs!=null) {
					rs.close();
				}
			} catch (Exception e) {}
			try {			
				if (st!=null) {
					st.close();
				}
			} catch (Exception e) {}
			 		
		}
	
		logger.log(Level.INFO,"Exit jobId="+jobId);
		
	}
	
	/**
	 * After the jobs are completed (in whatever form), drop the table that
	 * is associated with the Import Configs.
	 * Also deletes records in the B_SYNC_IN_RESULT that is related to the
	 * jobId.
	 *
	 * @param jobId
	 * @param conn
	 * @throws Exception
	 */
	private static void dropImportConfigTables(Long jobId, Connection conn, Bsession bsession)
		throws Exception {

		// Retrieved Hashmap structure to find the table
		// that has renamable columns (that were used for the output column names).
		HashMap<Long,TableColumnInfo> icUpdatesTableMap =
			SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(jobId);
				
		// With no table map, nothing is dropped or reset, but the result rows below are still
		// deleted.
		if (icUpdatesTableMap != null) {
			Iterator<Long> iter = icUpdatesTableMap.keySet().iterator();
			while (iter.hasNext()) {
				Long importConfigDetailId = iter.next();								
				
				TableColumnInfo tci = icUpdatesTableMap.get(importConfigDetailId);
				String tableName = tci.getTableName();
				// Need to have access to importConfigDetail, obtained at the
				// repository level so that the newContentsViewName can be retrieved.				
				// If there is a name for the table..then rename the updates table
				// to meet the requirement expressed by the importConfigDetail.
				BimportConfigDetail icd = null;
				
				// A failed lookup leaves the detail null, so the table is then dropped rather than
				// renamed.
				try {
					icd = icFacade.getImportConfigDetail(importConfigDetailId, bsession);
				} catch (Exception e) {
					// Had to catch the exception, since throwing that is not the
					// objective.
				}
				if (icd!=null) {
					if (icd.getNewContentsViewName()!=null && 
						icd.getNewContentsViewName().trim().length()>0) {
						// When a new contents view name is given, the updates table is kept under
						// that name instead of being dropped, and its _COLS table is left in
						// place.
						renameTable(tableName, icd.getNewContentsViewName(), conn);
					} else {
						// drop the table
						try {
							// Each drop has its own try, so a failure on one table does not stop
							// the drop of the other.
							DataAccessHelper.dropTable(tableName);
						} catch (Exception e) {}
						try {
							DataAccessHelper.dropTable(tableName+"_COLS");
						} catch (Exception e) {}
						
					}
				} else {
					// drop the table
					try {
						DataAccessHelper.dropTable(tableName);
					} catch (Exception e) {}
					try {
						DataAccessHelper.dropTable(tableName+"_COLS");
					} catch (Exception e) {}
				} 
				
				// Also drop the ImportConfig Overflow tables.
				if (tci.getOverflowTciList()!=null && tci.getOverflowTciList().size() > 0) {
					Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
					while (tciIter.hasNext()) {
						TableColumnInfo aTci = tciIter.next();
						String tName = aTci.getTableName();
						try {
							DataAccessHelper.dropTable(tName);
						} catch (Exception e) {}
					}
				}
			}
			// end of loop to drop/rename tables
			
			// Need to reset the Import Config back to the beginning.
			BimportConfig iConfig = SyncInJobSetting.getInstance().getImportConfig(jobId);
			
			// The job is pointed back at the first ordered detail, index 0, so a later run starts
			// from the beginning of the Import Config.
			BimportConfigDetail icd = icFacade.getOrderedRepoImportConfig(iConfig, 0);
			if (icd!=null) {
				SyncInJobSetting.getInstance().setImportConfigDetailId(jobId, icd.getImportConfigDetailId());
			}
		}
		
		// Remove the records of the jobId in batches
		String sql = constructDeleteSyncInResultSQLStatement(jobId);
		// Result rows are removed in batches of 10000 keyed on sync_in_result_id, not in one large
		// delete.
		DataAccessHelper.deleteEfficiently(conn,
										   "B_SYNC_IN_RESULT", 
										   "sync_in_result_id",
										   10000, sql);
		
		BmriSQL bmriSQL = DataAccessHelper.getBmriSQL();

		// Be sure to call this method at the END of the Sync In process,
		// so that the cached statements are cleared.
		if (bmriSQL!=null) {
			bmriSQL.closeAllStatements();
		}
		
	}
	
	
	
	/**
	 * Internal method for cleanup that occurs at the end of the 'Second Time'
	 * SyncIn process.
	 * 
	 * @param jobId
	 * @throws Exception
	 */
	private void finalizeSecondTimeSync(Long jobId) 
		throws Exception
	{

		Bview bView = SyncInJobSetting.getInstance().getViewVO(jobId);

		// The record state is set only when the view resolves to a repository id.
		if(bView!=null && bView.getBmasterRepository()!=null && 
				bView.getBmasterRepository().getMasterRepositoryId()!=null)
		{
			// Handle the Record State.
			Long repositoryId = bView.getBmasterRepository().getMasterRepositoryId();
			repositoryDataFacade.setRecordStateAfterSyncIn(repositoryId, bsession);
		}
		
		// Check whether the job's SavedSet is to be sent to Workflow.
		boolean sendSavedSetToWorkflow =
			jobsFacade.isSpecialPopulationJob(syncInHistoryVO.getBjob(),"_SEND_SAVED_SET_TO_WORKFLOW");
		if (sendSavedSetToWorkflow) {
			
			// Mark it so the Job becomes 'Finished'.
			Bjob thisJob = jobsFacade.getJob(syncInHistoryVO.getBjob().getJobId(), bsession);
			
			// The job is marked finished before its SavedSet is sent to Workflow.
			jobsFacade.setJobDataToFinishedSpecialPopulation(thisJob, "_SEND_SAVED_SET_TO_WORKFLOW", bsession);
			
			// Retrieve the already established SavedSet that was part of the 
			// SyncIn Job, parameter.
			BsavedSet savedSet = retrieveSavedSet(thisJob, bsession);
			
			// Send the Saved Set to Workflow
			writeLog("...sending SavedSet " + savedSet.getName() + " to Workflow.");	
			
			// Obtain the user session of the Job initiator if possible
			Bsession jobInitiationUser = getUserSession(bsession);
			savedSetFacade.sendSavedSetToWorkFlow(0, savedSet, jobInitiationUser, null);												
		}
		
		// Handle the errors collected during the sync.
		jobsFacade.handleSyncErrors(jobId,
								syncInHistoryVO.getBjob().getBmasterRepository().getMasterRepositoryId(),
								bsession,
								logFileWriter);
				 		
		// Plant table cleanup and removal of the temporary view need the view. Without it, only
		// the Import Config id is read.
		if (bView!=null) {
			
			// Remove any of the '_PLT' entries and indicate base table ready
			// for live update execution based on job id and repository entity.
			jobsFacade.cleanPltTableData(syncInHistoryVO.getBjob(), bView, bsession);	
			
			// Remove the temporary view information
			removeTemporaryViewInfo(bView);
		} else {
			SyncInJobSetting.getInstance().getImportConfigId(jobId);
		}
	}
	
}
