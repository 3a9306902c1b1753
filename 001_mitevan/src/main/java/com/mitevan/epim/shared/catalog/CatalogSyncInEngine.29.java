package com.mitevan.epim.shared.catalog;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.AttrSecurityObject;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.CustomHibernateSession;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.XMLUtils;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Starts sync-in jobs. Each entry point registers job settings in SyncInJobSetting under the job
 * ID, starts batches and reports whether any were started. syncInHistoryVO and logFileWriter are
 * overwritten by every call on the instance.
 */
public class CatalogSyncInEngine 
{
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");
    
    protected BjobHistory syncInHistoryVO;    
    
    protected HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
    
    protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
    protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
    protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
    protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();

    protected PrintWriter logFileWriter = null;

    private SessionFactory factory;
    
    protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
    
    
    /**
     * Populates nonPriKeyNames from the searchable attributes of the master repository
     * and returns the <ColName, FIdName> map for the columns of the consolidated table.
     */
    private HashMap<String, String> syncDeduplicationConstructAttrMap (Bjob job, ImportOptionsObj importOptions,
                                                                      ArrayList<String> nonPriKeyNames, Session session,
                                                                      Bsession bsession, Connection conn) throws Exception
    {
        HashMap<String, String> retMap = new HashMap<String, String>();
        HashMap<String, String> snapMap = new HashMap<String, String>();
        
        ResultSet rs = null;
        PreparedStatement st = null;             
        
        String tableName = importOptions.getDeduplicationConsolidatedTableName();
        try
        {        	
            logger.log(Level.INFO, "Enter: tableName " + tableName);
            MasterRepositoryObject mro =
                repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);
            
            // Restricted names are the default. Only the value "0", after trimming, switches them
            // off; any other value, including a blank one, keeps them on.
            String useRestrictedNameStr = env.getConfig("snapshot.view.use.restricted.name", "1");     
            boolean useRestrictedName = true;
            if ((useRestrictedNameStr != null) && (useRestrictedNameStr.trim().equals("0")))
            {
                useRestrictedName = false;
            }
            
            List<BrepositoryFmtAttrMapping> columns = mro.getRepositoryFmtAttrMappingList();
            for (int j = 0; j < columns.size(); j++)
            {
                BrepositoryFmtAttrMapping attrMapping = columns.get(j);
                if ( (attrMapping.getSearchableInd() != null) && (attrMapping.getSearchableInd().intValue() == 1))
                {
                    BformatAttr bfa = attrMapping.getBformatAttr();
                    String id = bfa.getFormatAttrId().toString();
                    String name = bfa.getName();
                    if (useRestrictedName)
                    {
                        name = bfa.getRestrictedName();
                        // An attribute whose restricted name is null or blank falls back to its
                        // plain name, so every searchable attribute gets a key.
                        if ((name == null) || (name.trim().length() < 1))
                        {
                            name = bfa.getName();
                        }
                    }
                    // Maps attribute name to field name, for example format attribute ID 42
                    // becomes "F_42". If two searchable attributes end up with the same name, the
                    // later one in the mapping list wins.
                    snapMap.put(name, "F_" + id);
                }
            }

    		// The query is run only for its result metadata; no row is read. The table name is
    		// concatenated into the SQL because JDBC cannot bind identifiers.
    		st = conn.prepareStatement("select * from " + tableName + " where SEQNUM = 1");        
            rs = st.executeQuery();            
            
            ResultSetMetaData rsMetaData = rs.getMetaData();
            int numberOfColumns = rsMetaData.getColumnCount();

            // JDBC column indexes start at 1.
            for (int i = 1; i <= numberOfColumns; i++) 
            {
                String colName = rsMetaData.getColumnName(i);
                String fName = snapMap.get(colName);

                // Column names must match the attribute names exactly, since HashMap lookup is
                // case-sensitive. Columns with no searchable attribute are left out of both the
                // returned map and nonPriKeyNames.
                if (fName != null)
                {
                    retMap.put(colName, fName);

                    // nonPriKeyNames is filled in the table's column order and belongs to the
                    // caller. It is appended to, never cleared.
                    nonPriKeyNames.add(fName);
                }
            }
            logger.log(Level.INFO, "Exit - ");
            return retMap;
        }
        catch (Exception e)
        {
        	logger.log(Level.SEVERE, "Exception: " + tableName + " msg: " +e.getMessage());
        	throw e;
        }
    	finally
    	{
    		// Close failures are ignored so they cannot replace an exception already being
    		// rethrown.
    		if (rs != null) {try {rs.close();} catch (Exception ex){}}
    		if (st != null) {try {st.close();} catch (Exception ex){}}
    	}    	        
    }
    
    /** 
     * Starts sync-in of the deduplication result.
     *
     *   Returns true if batches were started, false otherwise.
     */
    public boolean syncDeduplicationResult(BjobHistory syncInHistory, Bjob job, PrintWriter logWriter,
                                           PrintWriter errorFileWriter, ImportOptionsObj importOptions,
                                           Bsession bsession, Session session, String fullLogFileName) throws Exception
    {
        ResultSet rs = null;
        
        long jobStartTime = System.currentTimeMillis();
        boolean batchStarted = false;        
    	PreparedStatement st = null;
    	
        CustomDbConnection customConnection = null;
        
    	logger.log(Level.INFO, "Enter -  jobId: " + job.getJobId().intValue());    	
    	try
    	{
            this.syncInHistoryVO = syncInHistory;
            
            // The log writer is created first so the summary at the end can be written to it.
            logFileWriter = createLogWriter(fullLogFileName, true);
    		
            String tableName = importOptions.getDeduplicationConsolidatedTableName();
    		
            HashMap<Long, String> priKeyNames = new HashMap<Long, String>();
    		
            // The consolidated table has a single key column, InternalRecordId, registered under
            // key 1.
            priKeyNames.put(new Long(1), "InternalRecordId");
    	    		
            // one connection is used for the whole job processing
            customConnection = new CustomDbConnection();        		        
            Connection conn = customConnection.getConnection();
            
            ArrayList<String> nonPriKeyNames = new ArrayList<String>();
            // column name -> F_<id> field name, based on the searchable attributes of the master repository;
            // also fills nonPriKeyNames
            HashMap<String, String> attrMap =
                syncDeduplicationConstructAttrMap(job, importOptions, nonPriKeyNames, session, bsession, conn);            
            // Set before the view and batches are created so that both see the error writer and
            // the disabled error export.
            importOptions.setErrorFileWriter(errorFileWriter);
            importOptions.setShouldProduceExportOfErrors(false);
            
            // Backing view - source of data for the sync-in.
            String viewName = syncDeduplicationResultCreateView(tableName, job, attrMap, importOptions, conn, bsession, session);
            // The settings and the non-key list are stored under the job ID before any batch is
            // created.
            SyncInJobSetting.getInstance().setSyncInJobSetting(job.getJobId(), syncInHistory,
                                                         logFileWriter, null, null, importOptions);
            SyncInJobSetting.getInstance().setNonPriKeyList(job.getJobId(), nonPriKeyNames);
            
            int batchCount = syncDeduplicationResultBatches(viewName, job, priKeyNames,
                                                            importOptions, syncInHistory, attrMap, nonPriKeyNames, conn,
                                                            session, bsession);            
                        
            // With no batches started, the error export is written here. A saved set is deleted
            // only if it has an ID and its name carries the TEMP_SAVED_SET_FOR_SYNCIN_ prefix.
            if (batchCount > 0)
            {
            	batchStarted = true;
            }
            else
            {                    
                createErrorExport(importOptions, job, errorFileWriter, conn, session);
                                       
                if ((importOptions.getSavedSetId() != null) &&
                    (importOptions.getSavedSetName() != null) &&
                    importOptions.getSavedSetName().startsWith("TEMP_SAVED_SET_FOR_SYNCIN_"))
                {
                    // delete temporary saved set
                    savedSetFacade.deleteSavedSet(importOptions.getSavedSetId(), bsession);
                }
            }            
            // Message arguments: current time, number of batches, and elapsed milliseconds since
            // the method started.
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession),
                                                 Calendar.getInstance().getTime(), String.valueOf(batchCount),
                                                 String.valueOf(System.currentTimeMillis()-jobStartTime)));
            flushLog();
            logger.log(Level.INFO, "Exit - " + " jobId: " + job.getJobId().intValue());
            return batchStarted;
    	}
    	catch (Exception e)
    	{
    		logger.log(Level.SEVERE, "Exception: " + " jobId: " +job.getJobId().intValue() +  " msg: " +e.getMessage());
    		throw e;
    	}
    	finally
    	{
    		if (rs != null) {try {rs.close();} catch (Exception ex){}}
    		if (st != null) {try {st.close();} catch (Exception ex){}}
    		try{ if (customConnection != null ) {customConnection.closeIfLocal();}}
    		catch (Exception ex){}    		
    	}
    }
    
    private void initializeStreamImport(Long jobId, ImportOptionsObj importOptions, BimportConfig importConfig,
                                                HashMap<String, ICDNodeObj> lrICDNodeMap,
                                                HashMap<Long, ICDNodeObj> icdOrderMap,
                                                HashMap<Long, String> autoGenColNameMap,
                                                HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap,
                                                HashMap<String, TableColumnInfo> linkRelTableMap,
                                                Session session, Bsession bsession, Connection conn, boolean doSQL) throws Exception 
    {
        // Create temporary tables and initialize transient data, used for data batches processing per batch     
        ImportUtil iUtil = new ImportUtil();        
        
        // store template level icds(Childs and parents) in links object map.
        HashMap<Long, ICDNodeObj> constructedOrderMap =
            iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);
        icdOrderMap.putAll(constructedOrderMap);
        
        // auto-generated column names of the import config
        HashMap<Long, String> generatedColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);
        autoGenColNameMap.putAll(generatedColNameMap);
        
        //create all tables
        ArrayList<TableColumnInfo> tabColNames = new ArrayList<TableColumnInfo>();
        Iterator<BimportConfigDetail> iter = null;
            
        // With no import config or no details, no batch table is created and the remaining maps
        // stay empty.
        if ((importConfig == null) || (importConfig.getBimportConfigDetails() == null))
        {
            return;
        }
            
        iter = importConfig.getBimportConfigDetails().iterator();
        // all ICDs of template
        while (iter.hasNext())
        {        
            BimportConfigDetail icd = iter.next();
            // Sets the back reference on the detail before it is used to look up the
            // link-relationship name and create the table.
            icd.setBimportConfig(importConfig);
            String lrName = iUtil.getLinkRelName(icd, session, bsession);    
            // Table map keys are valid tag names. Two link relationships that reduce to the same
            // tag name overwrite each other's entry.
            lrName = XMLUtils.getValidTagName(lrName);
            
            //create table named after specific link-relationship
            TableColumnInfo tabColInfo = iUtil.createDataBatchTable(icd, jobId, importOptions, importConfig,
                                                                    icdOrderMap, conn, bsession, session, true, doSQL);
            // Only details that produced a non-empty table name are registered in the two table
            // maps.
            if ((tabColInfo.getTableName() != null) && (tabColInfo.getTableName().length() > 0))
            {        	
                importConfigUpdatesTableMap.put(icd.getImportConfigDetailId(), tabColInfo);
                linkRelTableMap.put(lrName, tabColInfo);
            }
        }            
    }    
    
    public boolean importStreamJob(Bjob job, BjobHistory jobHistory, PrintWriter logFileWriter, ImportOptionsObj importOptions,
                                           BimportConfig importConfig, Bsession bsession) throws Exception
    {        
        Long jobId = job.getJobId();
        boolean batchStarted = false;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        long jobStartTime = System.currentTimeMillis();
        
        logger.log(Level.INFO, "Enter - jobId " + jobId);
        
        try
        {
            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            
            customConnection = new CustomDbConnection();    
            Connection conn = customConnection.getConnection();
            this.syncInHistoryVO = jobHistory;
            
            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = new HashMap<Long, ICDNodeObj>();            
            HashMap<Long, String> autoGenColNameMap = new HashMap<Long, String>();
            HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap =
                new HashMap<Long, HashMap<Long, ArrayList<String>>>();
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();
            HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
            
            // doSQL is false here and is passed on unchanged to createDataBatchTable.
            initializeStreamImport(jobId, importOptions, importConfig, lrICDNodeMap, icdOrderMap, autoGenColNameMap,
                                           importConfigUpdatesTableMap, linkRelTableMap, session, bsession, conn, false);            
            
            OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();
            joinColAutoSeqMap = getJoinColToAutoSeqMap(importConfig, autoGenColNameMap, icdOrderMap, bsession);            
            
            // The maps are stored under the job ID only after they are fully built.
            SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, jobHistory, logFileWriter,
                                                         null , null, importOptions);
            SyncInJobSetting.getInstance().setIcdOrderMap(jobId, icdOrderMap);
            SyncInJobSetting.getInstance().setImportConfigUpdatesTableMap(jobId, importConfigUpdatesTableMap);
            SyncInJobSetting.getInstance().setAutoGenColNameMap(jobId, autoGenColNameMap);                
            SyncInJobSetting.getInstance().setLogFileWriter(jobId, logFileWriter);               
        
            BimportConfigDetail icd = getFirstImportConfigDetailToProcess(importOptions, importConfig, icdOrderMap);                                                                   
           
            // Permission checks below use the user session. Repository and code set lookups use
            // the job session.
            Bsession userSession = getUserSession(bsession);                
                    
            MasterRepositoryObject mro =
            		repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
            
            if (repositoryItemFacade.needCheckOwnerEditPermision(mro, userSession))
            {
                // The owner code set and group maps are stored only when an owner check is
                // required and the repository has an owner attribute. Otherwise they are not set
                // for the job.
                if (mro.getOwnerFmtAttr() != null)
                {
                    OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap =
	            		ProfileFacade.getInstance()
	            		.getCodeSetDetailMap(mro.getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, userSession);
	                
                    HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(userSession);
	                
                    // Keyed by the job of syncInHistoryVO, which was set to jobHistory above.
                    SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(syncInHistoryVO.getBjob().getJobId(),
                                                                       ownerFmtAttrCodeSetMap);
                
                    SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(syncInHistoryVO.getBjob().getJobId(),
                                                                        curUserGroupNameToIdMap);
                }
            }
            
            //security settings for the user
            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            // System users get no attribute security map. The null value is still stored for the
            // job.
            if (!DataAccessHelper.isSystemUser(userSession.getBuser()))
            {
                SecurityFacade securityFacade = SecurityFacade.getNewInstance();
                attrSecurityMap = securityFacade.getAttrSecurityMap(mro.getMasterRepository().getRepositoryId(), 0,
                          		                                      userSession);
            }                
            
            SyncInJobSetting.getInstance().setAttrSecurityMap(syncInHistoryVO.getBjob().getJobId(), attrSecurityMap);
            
            
            // The two null arguments are passed through as given to syncImportConfigDetail.
            int batchCount = syncImportConfigDetail(importConfig, icd, jobId, importConfigUpdatesTableMap,
                                                    importOptions, null, null, jobHistory, attrNamesMap, autoGenColNameMap,
                                                    joinColAutoSeqMap, conn, session, bsession);
            if (batchCount > 0)
            {
                batchStarted = true;
            }
            else
            {            	
                // Delete empty saved set and temporary import configuration                
                if ((importOptions.getSavedSetId() != null) && (importOptions.getSavedSetName() != null) &&
                    (importOptions.getSavedSetName().startsWith("TEMP_SAVED_SET_FOR_SYNCIN_")))
                {
                    // delete temporary saved set
                    savedSetFacade.deleteSavedSet(importOptions.getSavedSetId(), bsession);                    
                }                
                
                // Delete temporary import configuration
                if ((importConfig.getTypeCode() != null) && (importConfig.getTypeCode().intValue() == 1))
                {
                    icFacade.deleteImportConfig(importConfig.getImportConfigId(), bsession);
                }
            }            
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession),
                                                 Calendar.getInstance().getTime(), String.valueOf(batchCount),
                                                 String.valueOf(System.currentTimeMillis()-jobStartTime)));
            flushLog();
        }
	    catch (Exception e)
	    {
	        logger.log(Level.SEVERE, "Exception: " + importConfig.getImportConfigId() + " jobId: " +
	                                 job.getJobId().intValue() + " msg: " + e.getMessage());
	        throw e;
	    }
        finally
        {                
            // Each close is wrapped on its own, so a failure closing the session still lets the
            // connection close.
            try{if (chSession != null) {chSession.closeIfLocal();}} catch (Exception ex){}
            try{ if (customConnection != null ) {customConnection.closeIfLocal();}} catch (Exception ex){}            
        }    
        // Reached only when no exception was thrown; a failure is rethrown after logging.
        return batchStarted;
    }
}
