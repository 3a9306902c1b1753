package com.mitevan.epim.shared.facade;
import com.mitevan.epim.shared.catalog.CatalogSyncInEngine;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.model.BcodeSet;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.ImportCodeSetOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportOptionsObj;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.mitevan.epim.shared.model.extensions.JobXmlObj;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.model.extensions.SyncInViewInfo;
import com.mitevan.epim.shared.util.BaseImportFunction;
import com.mitevan.epim.shared.util.DataCacheManager;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class JobsFacade extends BaseFacade
{
    private static EnvironmentManager     envMgr = EnvironmentManager.getInstance();

    /**
     * Runs one import config for a job. It loads the config, runs the optional pre-import callout,
     * checks the join and alternate key columns, and then takes the XML or the data-file path. It
     * returns true only if an action batch was started, and false without touching the history
     * when a column check fails.
     */
    private boolean syncImportConfig( Bsession bsession,
                                      Session session,
                                      Bjob job,
                                      BjobHistory syncInHistoryVO,
                                      Long importConfigId,
                                      Date effectiveDate,
                                      ImportOptionsObj importOptions,
                                      String taxNodeValue,
                                      String importFileName,
                                      PrintWriter logFileWriter,
                                      PrintWriter errorFileWriter,
                                      String fullLogFileName ) throws Exception
    {
        BimportConfig importConfig = null;
        boolean batchStarted = false;
        boolean performPostPltCallout = false;
        getLogger().log( Level.INFO, "Enter - importConfigId " + importConfigId + " jobId: " + job.getJobId().intValue() );
        try
        {
            ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
            importConfig = icFacade.getImportConfig( importConfigId, bsession );

            // The callout runs only when the trimmed classpath is longer than one character.
            if(importConfig.getImportCalloutClasspath() != null && importConfig.getImportCalloutClasspath().trim().length() > 1)
            {
                try {
                    getLogger().log( Level.FINE, "before import callout function called." );
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    Class<?> externalClassObj = cl.loadClass(importConfig.getImportCalloutClasspath());
                    Object externalClass = externalClassObj.newInstance();
                    // This is decided before doWork runs, so a doWork failure still leaves the
                    // post-PLT callout enabled, while a load or instantiation failure leaves it
                    // false.
                    performPostPltCallout = determineIfPostPltCallout(externalClassObj);
                    String fullFileName = importFileName;
                    // The returned name replaces importFileName for the rest of the import, so the
                    // callout may hand back a different file. If the class is not a
                    // BaseImportFunction, the cast fails, the error is logged below and the
                    // original file name is kept. The copy directory from the config gets a
                    // trailing "/" appended.
                    importFileName = ((BaseImportFunction)externalClass).doWork(fullFileName, envMgr.getConfig( "dsn.file.base.directory.copy" ) + "/", logFileWriter, importConfigId, session );
                } catch(Exception ex) {
                    // Callout failures are logged and swallowed, so the import still runs with the
                    // file name it had before the callout.
                    getLogger().severe("Error performing the import function. Exception: " + ex.getMessage());
                    getLogger().severe(ex);
                }
            }

            // check to make sure the join column is found on the pulled in file before continuing
            if( this.joinColCheckOK( importConfig, job, bsession, logFileWriter, importOptions) && this.alternatePkColCheckOK( importConfig, job, bsession, logFileWriter ))
            {
                writeLog( logFileWriter, "Begin SyncIn for importConfig: " + importConfig.getName() );

                if( importOptions.getIsXMLImport() )
                {
                    batchStarted = this.syncImportConfigBeginXMLRead( importConfig, bsession, session, job, effectiveDate, logFileWriter, errorFileWriter, importFileName, taxNodeValue, importOptions, performPostPltCallout, syncInHistoryVO, fullLogFileName );
                }
                else
                {
                    batchStarted = this.syncImportConfigBeginDataRead( importConfig, bsession, session, job, effectiveDate, logFileWriter, errorFileWriter, importFileName, taxNodeValue, importOptions, performPostPltCallout, syncInHistoryVO, fullLogFileName );
                }
            }
            getLogger().log( Level.INFO, "Exit - importConfigId " + importConfigId + " jobId: " + job.getJobId().intValue() );
            return batchStarted;
        }
        catch( Exception e )
        {
            throw e;
        }        
    }

    /**
     * XML path. It closes the caller's log writer, sets the job running (batchInd 1, status 100)
     * and marks the history running with zeroed counts. The engine then runs, and the job and
     * history are finished according to whether it started a batch.
     */
    private boolean syncImportConfigBeginXMLRead( BimportConfig importConfig,
                                                  Bsession bsession,
                                                  Session session,
                                                  Bjob job,
                                                  Date effectiveDate,
                                                  PrintWriter logFileWriter,
                                                  PrintWriter errorFileWriter,
                                                  String importFileName,
                                                  String taxNodeValue,
                                                  ImportOptionsObj importOptions,
                                                  boolean performPostPltCallout,
                                                  BjobHistory syncInHistoryVO,
                                                  String fullLogFileName ) throws Exception
    {
    	Long jobId = job.getJobId();
        Long importConfigId = importConfig.getImportConfigId();
        Transaction trx = null;
        boolean batchStarted = false;

        getLogger().log( Level.INFO, "Enter - importConfigId " + importConfigId +
                                     " jobId: " + jobId.intValue() );

        this.closeLog( logFileWriter );
        logFileWriter = null;
        job.setBatchInd( new Long(1) );
        job.setStatus( new Long(100) );

        if ( importOptions.getShouldValidateAfterSyncIn() )
        {
            // job is replaced by the object this call returns, and the history row is relinked to
            // that object before anything else is saved.
            job = this.setJobDataToSpecialPopulation( jobId, "_VALIDATION", "yes", null, null, bsession );
            trx = session.beginTransaction();
            syncInHistoryVO.setBjob( job );
            session.saveOrUpdate( syncInHistoryVO );
            DataAccessHelper.commitHibernateTrx( trx );
        }

        // update sync-in history status to run if first step completes
        trx = session.beginTransaction();
        syncInHistoryVO.setTotalItems( new Long( 0 ) );
        syncInHistoryVO.setProcessingCount( new Long( 0 ) );
        syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING );
        syncInHistoryVO.setMessageId( null );
        session.saveOrUpdate( syncInHistoryVO );
        session.saveOrUpdate( job );
        DataAccessHelper.commitHibernateTrx( trx );

        // call the engine
        CatalogSyncInEngine siEngine = new CatalogSyncInEngine( bsession );
        batchStarted = siEngine.syncInXml( importConfig, bsession, job, syncInHistoryVO, fullLogFileName, importFileName, importOptions );
        
        // A started batch leaves the job with status 99 and batchInd 1. Finishing the history
        // record is then left to the batch.
        if( batchStarted )
        {
    		trx = session.beginTransaction();
    		job.setStatus( new Long(99) );
    		session.saveOrUpdate( job );
    		DataAccessHelper.commitHibernateTrx( trx );
    	}

        // No batch means the import ends here: the history becomes completed, and the job goes to
        // status 1 with batchInd 0 and no next execution time.
        if( !batchStarted )
        {
        	// update sync-in history status to complete if action batch did not start, the import is finished
        	trx = session.beginTransaction();
        	syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_COMPLETED );
        	session.saveOrUpdate( syncInHistoryVO );
        	DataAccessHelper.commitHibernateTrx( trx );

        	trx = session.beginTransaction();
            job.setStatus( new Long(1) );
            job.setBatchInd( new Long(0) );
            job.setNextExecutionTime( null );
            session.saveOrUpdate( job );
            DataAccessHelper.commitHibernateTrx( trx );
        }

        getLogger().log( Level.INFO, "Exit - importConfigId " + importConfigId +
                                     " jobId: " + jobId.intValue() );
        return( batchStarted );
    }

    /**
     * Returns the PLT column name ("F_" plus the format attribute id) of the
     * repository's sequence attribute, or null if there is none.
     */
    private String getAutoGenColName( Long repoId, Bsession bsession ) throws Exception
    {
        String colName = null;
        BformatAttr autoGenBfa;

        getLogger().log( Level.INFO, "Enter - repoId " + repoId );

        if( repoId != null )
        {
            MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject( bsession.getBuser().getUserId(),
                                                                                     repoId, bsession );
            autoGenBfa = mro.getSequenceFmtAttr();
            if( autoGenBfa != null )
            {
            	// For a format attribute id of 42 this gives "F_42". A null repoId or a repository
            	// without a sequence attribute yields null with no error.
            	colName = "F_" + autoGenBfa.getFormatAttrId().longValue();
            }
        }

        getLogger().log( Level.INFO, "Exit - repoId " + repoId );

        return( colName );
    }

	/**
	 * Returns whatever status string the engine returns. Engine exceptions reach the caller
	 * unchanged.
	 */
	private String syncImportStreamBegin( BimportConfig importConfig,
                                          Bsession bsession,
                                          String importDataContents,
                                          ImportOptionsObj importOptions,
                                          ImportTemplateCacheObject itco ) throws Exception
	{
	
		Long importConfigId = importConfig.getImportConfigId();

		String returnStatus = "";

		getLogger().log( Level.INFO, "Enter - importConfig " + importConfig.getName() );

		try
		{
            {
    	        // call the engine
    	        CatalogSyncInEngine siEngine = new CatalogSyncInEngine( bsession );
    	        returnStatus = siEngine.syncInJsonStream( importConfig,
    	                                                  bsession,
    	                                                  importDataContents,
    	                                                  importOptions,
    	                                                   itco );
            }
		}
		catch( Exception e )
		{
			throw e;
		}

		getLogger().log( Level.INFO, "Exit - importConfigId " + importConfigId );

		return returnStatus;
	}
	
    /**
     * Data-file path. The file is loaded into the PLT_CONFIG_ table first, and the optional
     * post-PLT callout then runs against that table. A batch starts only if the type code is not
     * 99. The return value has the same meaning as in the XML path.
     */
    private boolean syncImportConfigBeginDataRead( BimportConfig importConfig,
                                                   Bsession bsession,
                                                   Session session,
                                                   Bjob job,
                                                   Date effectiveDate,
                                                   PrintWriter logFileWriter,
                                                   PrintWriter errorFileWriter,
                                                   String importFileName,
                                                   String taxNodeValue,
                                                   ImportOptionsObj importOptions,
                                                   boolean performPostPltCallout,
                                                   BjobHistory syncInHistoryVO,
                                                   String fullLogFileName ) throws Exception
    {
    	Long jobId = job.getJobId();
        Long importConfigId = importConfig.getImportConfigId();
        Transaction trx = null;
        boolean batchStarted = false;

        getLogger().log( Level.INFO, "Enter - importConfigId " + importConfigId +
                                     " jobId: " + jobId.intValue() );

        // load into PLT_CONFIG_ tables
        DsnFacade dsnFacade = DsnFacade.getNewInstance();
        OrderedHashMap<String,String> attrNamesMap = null;
        attrNamesMap =  dsnFacade.syncViewDataNew( importConfig,
                                                   bsession,
                                                   jobId,
                                                   logFileWriter,
                                                   importFileName,
                                                   importOptions,
                                                   syncInHistoryVO );
        // Set importOptions.isDataImport() to true
        importOptions.setIsDataImport(true);
        
        // For importConfigId 12 and jobId 345 this gives "PLT_CONFIG_12_345", the table loaded
        // above. The config id is cut to an int, but the job id is not.
        String pltName = "PLT_CONFIG_" + importConfigId.intValue() + "_" + jobId;

        if( performPostPltCallout )
        {
            getLogger().log( Level.FINE, "before postPlt callout function called." );
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The class load and getMethod sit outside the try below, so a missing class or a
            // missing public postPltAction(PrintWriter, Long, Long, String) makes this whole
            // method throw, while failures inside the try are only logged.
            Class<?> externalClassObj = cl.loadClass(importConfig.getImportCalloutClasspath());
            Object externalClass = externalClassObj.newInstance();
            Method postPltMethod = externalClassObj.getMethod("postPltAction", new Class[]{PrintWriter.class, Long.class, Long.class, String.class});

            try
            {
                // update sync-in history to Post PLT Callout Running status
                //  record the original status and reset at end of PLT callout
                Long originalStatus = syncInHistoryVO.getStatus();
                CustomDbConnection customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                // The empty where clause counts every row in the PLT table, and that count becomes
                // the history's total while the callout runs.
                int importTotalCount = getTableCount(pltName, "", conn );
                customConnection.closeIfLocal();

                trx = session.beginTransaction();
                syncInHistoryVO.setTotalItems( new Long( importTotalCount ));
                syncInHistoryVO.setProcessingCount( new Long( 0 ));
                syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_POST_PLT_CALLOUT_RUNNING );
                syncInHistoryVO.setMessageId( null );
                session.saveOrUpdate( syncInHistoryVO );
                DataAccessHelper.commitHibernateTrx( trx );

                // Anything the callout throws reaches the catch below wrapped in an
                // InvocationTargetException; the run then goes on as if the callout had finished.
                postPltMethod.invoke(externalClass, new Object[]{logFileWriter, importConfigId, jobId, pltName});

                // reset the history record status
                trx = session.beginTransaction();
                syncInHistoryVO.setTotalItems( new Long( 0 ) );
                syncInHistoryVO.setProcessingCount( new Long( 0 ) );
                syncInHistoryVO.setStatus( originalStatus );
                syncInHistoryVO.setMessageId( null );
                session.saveOrUpdate( syncInHistoryVO );
                DataAccessHelper.commitHibernateTrx( trx );
            }
            catch(Exception ex)
            {
                getLogger().severe("Error performing the postPlt function. Exception: " + ex.getMessage());
                getLogger().severe(ex);
            }
        }

        // ToDo: grab number of errors once it is available
        int numOfImportErrors = 0;
        boolean shouldProceed = true; // if there are no import errors this is set to true if the import
                                      //   encounters errors this check determines whether to proceed
        int shouldProceedOption = importOptions.getShouldProceedOption();
        if( shouldProceedOption == 2
            && numOfImportErrors > 0 )
        {
            shouldProceed = false;
        }
        // A type code of 99 always skips the batch, and the import ends as completed below.
        if( importConfig.getTypeCode() != null && importConfig.getTypeCode().intValue() == 99 )
        {
            shouldProceed = false;
        }

        // if control passes Post PLT Manual Callout, then spawn a batch and set its status to go
        if( shouldProceed )
        {
            // From here on logFileWriter is null, so the engine call below always receives null
            // for it and gets fullLogFileName as well.
            this.closeLog( logFileWriter );
            logFileWriter = null;
            job.setBatchInd( new Long(1) );
            job.setStatus( new Long(100) );

            if ( importOptions.getShouldValidateAfterSyncIn() )
            {
                job = this.setJobDataToSpecialPopulation( jobId, "_VALIDATION", "yes", null, null, bsession );
                trx = session.beginTransaction();
                syncInHistoryVO.setBjob( job );
                session.saveOrUpdate( syncInHistoryVO );
                DataAccessHelper.commitHibernateTrx( trx );
            }

            // update sync-in history status to run if first step completes
            trx = session.beginTransaction();
            syncInHistoryVO.setTotalItems( new Long( 0 ) );
            syncInHistoryVO.setProcessingCount( new Long( 0 ) );
            syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING );
            syncInHistoryVO.setMessageId( null );
            session.saveOrUpdate( syncInHistoryVO );
            session.saveOrUpdate( job );
            DataAccessHelper.commitHibernateTrx( trx );

            // call the engine
            CatalogSyncInEngine syncInEngine = new CatalogSyncInEngine( bsession );
            batchStarted = syncInEngine.syncImportConfig( syncInHistoryVO, job, attrNamesMap, importConfig, logFileWriter,
                                                          errorFileWriter, importOptions, effectiveDate, taxNodeValue, bsession, session, fullLogFileName );
        
            // if the above batch job was able to start, for real, update its status to 99
            if( batchStarted )
            {
        		trx = session.beginTransaction();
        		job.setStatus( new Long(99) );
        		session.saveOrUpdate( job );
        		DataAccessHelper.commitHibernateTrx( trx );
        	}
        }

        // This also covers runs where the batch was skipped, because batchStarted stays false
        // whenever shouldProceed is false.
        if( !shouldProceed || !batchStarted )
        {
        	// update sync-in history status to complete if action batch did not start, the import is finished
        	trx = session.beginTransaction();
        	syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_COMPLETED );
        	session.saveOrUpdate( syncInHistoryVO );
        	DataAccessHelper.commitHibernateTrx( trx );

        	trx = session.beginTransaction();
            job.setStatus( new Long(1) );
            job.setBatchInd( new Long(0) );
            job.setNextExecutionTime( null );
            session.saveOrUpdate( job );
            DataAccessHelper.commitHibernateTrx( trx );
        }

        getLogger().log( Level.INFO, "Exit - importConfigId " + importConfigId +
                                     " jobId: " + jobId.intValue() );
        return( batchStarted );
    }    

	/**
	 * The job's additional XML may hold "_LINK_RELATIONSHIP_SYNC", a map from link relationship id
	 * to view id. Without a data hash, only the given view is cleaned.
	 */
	public void cleanPltTableData( Bjob job,
                                   Bview view,
                                   Bsession bsession ) throws Exception
    {
        HashMap<Long,Long> linkRelSync = null;

        JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject( job.getAdditionalXmlData() );
        HashMap<String,?> dataHash = jobXmlObj.getDataHash();
        if( dataHash != null )
        {
            linkRelSync = (HashMap<Long,Long>) dataHash.get( "_LINK_RELATIONSHIP_SYNC" );
        }

        cleanPltTableData( linkRelSync,
                           view,
                           bsession );

    }
    /**
     * The top-level view is always cleaned first, then each linked view. Every map value must be a
     * view id that getView accepts.
     */
    private static void cleanPltTableData( HashMap<Long,Long> linkRelSync,
                                    Bview bView,
                                    Bsession bsession ) throws Exception
    {
        DsnFacade dsnFacade = DsnFacade.getNewInstance();

        // clean-up PLT table for top-level view sync in
        dsnFacade.cleanPltTableData( bView, bsession );

        // check to see if we're dealing with a multiple view sync in, if so, loop through them and clean each view
        if( linkRelSync != null && linkRelSync.size() > 0 )
        {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            Iterator<Long> iter = linkRelSync.keySet().iterator();
            while( iter.hasNext() )
            {
                Long linkRelId = iter.next();
                Long viewId = linkRelSync.get( linkRelId );
                Bview thisView = repositoryFacade.getView( viewId, bsession );

                // clean-up PLT table for sync in
                dsnFacade.cleanPltTableData( thisView, bsession );
            }
        }
    }

    private void syncViewData( HashMap<Long,Long> linkRelSync,
                               String tName,
                               int repId,
                               Bview bView,
                               Bsession bsession,
                               Long jobId,
                               PrintWriter logFileWriter,
                               Connection conn,
                               String importFileName,
                               ImportOptionsObj importOptions,
                               SyncInViewInfo sivi) throws Exception
    {
        // For repId 7 the filter is " where repository_id = 7". Only the top-level view gets a
        // real item count.
        int numberOfItems = getTableCount(tName, " where repository_id = " + repId, conn );

        writeLog( logFileWriter, "        Load PLT tables with external data" );
        DsnFacade dsnFacade = DsnFacade.getNewInstance();
        dsnFacade.syncViewData( bView,
                                bsession,
                                jobId,
                                numberOfItems,
                                logFileWriter,
                                importFileName,
                                importOptions,
                                sivi);

        // check to see if we're dealing with a multiple view sync in, if so, loop through them and sync in each view
        if( linkRelSync != null && linkRelSync.size() > 0 )
        {
            RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
            Iterator<Long> iter = linkRelSync.keySet().iterator();
            RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
            while( iter.hasNext() )
            {
                Long linkRelId = iter.next();
                Long viewId = linkRelSync.get( linkRelId );
                Bview thisView = repositoryFacade.getView( viewId, bsession );
                BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship( linkRelId, true, bsession );
                BmasterRepository mr = getChildRepositoryFromLinkDef( lr );
                // Linked views are always loaded with an item count of 0.
                int numItems = 0;

                writeLog( logFileWriter, "        Load PLT table for " + mr.getName() + " with external data" );
                dsnFacade.syncViewData( thisView,
                                        bsession,
                                        jobId,
                                        numItems,
                                        logFileWriter,
                                        importFileName,
                                        importOptions,
                                        sivi);
            }
        }
    }

    private void loadCodeSetData( ImportCodeSetOptionsObj importOptions, BcodeSet codeSet, Bsession bsession, Long jobId,
            PrintWriter logFileWriter, Connection conn) throws Exception
    {

        writeLog( logFileWriter, "        Load database table with source file data" );
        DsnFacade dsnFacade = DsnFacade.getNewInstance();
        dsnFacade.loadCodeSetData( conn, codeSet, bsession, jobId, logFileWriter, importOptions );
    }

    /**
     * dataHash must not be null, and a present value for type must parse as an int or a
     * NumberFormatException is thrown. The link and extended-attribute types need a value above 0.
     * The saved-set type maps 1 to the media file name and 2 to the media directory. Any other
     * type or value, or a missing entry, yields null.
     */
    private static String getSyncInName( String type, HashMap<String,?> dataHash ) throws Exception
    {
        String name = null;
        String syncIndStr = (String) dataHash.get(type);
        if( syncIndStr != null )
        {
            int syncInInd = Integer.valueOf(syncIndStr).intValue();
            if( syncInInd > 0 && type.equals("SYNC_IN_LINK_IND") )
            {
                name = (String) dataHash.get("SYNC_IN_LINK_FILENAME");
            }
            else if( syncInInd > 0 && type.equals("_EXTENDED_ATTR_SYNC") )
            {
                name = (String) dataHash.get("_EXTENDED_ATTR_TAX_NODE");
            }
            else if( type.equals("_SAVED_SET_ID_FOR_ADD_ITEMS") )
            {
                if( syncInInd == new Integer( "1" ).intValue() )
                {
                    name = (String)dataHash.get("SYNC_IN_MEDIA_FILENAME");
                }
                else if( syncInInd == new Integer( "2" ).intValue() )
                {
                    name = (String)dataHash.get("SYNC_IN_MEDIA_DIRECTORY");
                }
            }
        }
        return( name );
    }

    /**
     * For {5 -> 9} this returns "  LinkRelationshipId: 5, ViewId: 9". Entries follow in HashMap
     * order with only the leading two spaces between them, and a null or empty map gives "". Ids
     * beyond the int range are cut by intValue().
     */
    private static String composeLinkRelSyncString( HashMap<Long,Long> linkRelSync ) throws Exception
    {
        String returnStr = "";
        if( linkRelSync != null && linkRelSync.size() > 0 )
        {
            Iterator<Long> iter = linkRelSync.keySet().iterator();
            while( iter.hasNext() )
            {
                Long linkRelId = iter.next();
                Long viewId = linkRelSync.get( linkRelId );
                returnStr += "  LinkRelationshipId: " + linkRelId.intValue() + ", ViewId: " + viewId.intValue();
            }
        }
        return( returnStr );
    }

    
}
