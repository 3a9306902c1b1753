package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ImportUtil;
import com.mitevan.epim.shared.da.FmtAttrManager;
import com.mitevan.epim.shared.facade.AdminFacade;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.JobsFacade;
import com.mitevan.epim.shared.facade.ProfileFacade;
import com.mitevan.epim.shared.facade.RepositoryDataFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.RepositoryItemFacade;
import com.mitevan.epim.shared.facade.RepositoryLinkFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.facade.SecurityFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.Bgroup;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.Bview;
import com.mitevan.epim.shared.util.EnvironmentManager;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import org.hibernate.SessionFactory;
import com.mitevan.epim.shared.catalog.util.SyncInJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.RuleFacade;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BruleMapping;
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
import com.mitevan.epim.shared.util.JMSClientHelper;
import com.mitevan.epim.shared.util.JMSConnectionCustomObj;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.ObjectXmlConvertor;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.util.Calendar;
import java.util.logging.Level;
import org.hibernate.Session;
import com.mitevan.epim.shared.da.SearchCriteria;
import com.mitevan.epim.shared.da.SortCriteria;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BlinkRelationship;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Buser;
import com.mitevan.epim.shared.model.extensions.ItemData;
import com.mitevan.epim.shared.model.BitemSecurity;
import com.mitevan.epim.shared.model.BrepositoryFmtAttrMapping;
import com.mitevan.epim.shared.util.DBRetryInfo;
import com.mitevan.epim.shared.util.EPIMUtility;
import java.sql.ResultSetMetaData;
import java.util.Date;
import com.mitevan.epim.shared.catalog.util.ICDNodeObj;
import com.mitevan.epim.shared.model.BlinkJoinCondition;
import com.mitevan.epim.shared.util.StringUtils;
import java.sql.Types;
import java.util.HashSet;
import com.mitevan.epim.shared.model.extensions.AutoGtinData;
import com.mitevan.epim.shared.model.extensions.SyncInResultObject;
import com.mitevan.epim.shared.util.XMLUtils;
import com.mitevan.epim.shared.model.BimportConfigLink;
import com.mitevan.epim.shared.catalog.util.TableColumnInfo;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import java.text.SimpleDateFormat;
import com.mitevan.epim.shared.model.extensions.BmriSQL;
import com.mitevan.epim.shared.model.extensions.CustomItemId;
import com.mitevan.epim.shared.util.RecordMsgDetailObj;
import com.mitevan.epim.shared.model.BimportConfigColumn;
import com.mitevan.epim.shared.model.BlinkChildRepository;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.SummaryFormatAttrValue;
import java.sql.Timestamp;
import java.util.Vector;
import com.mitevan.epim.shared.model.extensions.RepositoryItemDiff;
import com.mitevan.epim.shared.catalog.epimInternal.EPIMInternalCatalogValidator;
import com.mitevan.epim.shared.catalog.util.ICDNodeJoinCol;
import java.io.StringReader;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import com.mitevan.epim.shared.model.Blanguage;
import java.util.StringTokenizer;
import com.mitevan.epim.shared.facade.DsnFacade;
import com.mitevan.epim.shared.util.FileUtility;
import org.hibernate.Transaction;
import com.mitevan.epim.shared.model.BuserPreference;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.text.DateFormat;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import com.mitevan.epim.shared.facade.DAMInfoFacade;
import com.mitevan.epim.shared.model.BserverProperty;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipFile;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import com.mitevan.epim.shared.model.extensions.ImportTemplateCacheObject;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import com.mitevan.epim.shared.model.BassocGroup;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import java.sql.SQLException;
import java.util.Map;
import java.util.Stack;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import com.mitevan.epim.shared.model.BsavedSetRepo;
import com.fasterxml.jackson.core.JsonToken;
import com.google.gson.Gson;
import com.mitevan.epim.shared.util.AMQPClientHelper;
import com.mitevan.epim.shared.util.RecordMsgTopObj;

/**
 * Holds the per-job state of one catalog sync-in run. The facades and configuration values are
 * static and shared by every instance and subclass.
 */
public class CatalogSyncInEngine {

	protected static final String CATALOG_SYNC_IN_COMPONENT = "catalog.syncIn";

	protected Locale locale = Locale.US;
    /**
     * Defaults to US-ASCII when default.encoding is not configured.
     */
    protected String encoding = EnvironmentManager.getInstance().getConfig("default.encoding", "US-ASCII");
	//Get the Environment Manager
	protected static EnvironmentManager env = EnvironmentManager.getInstance();

	protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
	protected static EPIMLogger logger = CatalogSyncInEngine.logManager.getLogger("com.mitevan.epim.io");

	private static FmtAttrManager fmtAttrManager = FmtAttrManager.getInstance();

	private static ImportUtil iUtil = new ImportUtil();

	protected static String logPath = env.getConfig("syncIn.output.path");

	/**
	 * CLEAR_TEXT must stay declared before ALT_CLEAR_TEXT. Static fields initialise in textual
	 * order, and constructAltClearText reads CLEAR_TEXT directly, so it has to be set first.
	 */
	protected static String CLEAR_TEXT = env.getConfig("import.clear.text.string", "{clear}");
	/**
	 * Static fields initialize in the order written, so this line must stay below CLEAR_TEXT,
	 * which it is derived from.
	 */
	protected static String ALT_CLEAR_TEXT = constructAltClearText(CLEAR_TEXT);

	/**
	 * Taken from "catalog.page.size" when the class loads, defaulting to 50; a non-numeric value
	 * makes parseInt throw and the class fails to initialise.
	 */
	protected static final int PAGE_SIZE = Integer.parseInt(CatalogSyncInEngine.env.getConfig("catalog.page.size", "50"));
	
	/**
	 * The list of static facades that are used throughout this class and available
	 * for use by any class that extends from this.
	 */
	protected static RepositoryFacade repositoryFacade = RepositoryFacade.getNewInstance();
	protected static HistoryFacade historyFacade = HistoryFacade.getNewInstance();
	/** Repository Data Facade **/
	protected static RepositoryDataFacade repositoryDataFacade = RepositoryDataFacade.getNewInstance();	
	//Get the facade objects
	protected static RepositoryItemFacade repositoryItemFacade = RepositoryItemFacade.getNewInstance();
	protected static RepositoryLinkFacade repositoryLinkFacade = RepositoryLinkFacade.getNewInstance();
	/** Jobs Facade **/
	protected static JobsFacade jobsFacade = JobsFacade.getNewInstance();
	/** SavedSet Facade **/
	protected static SavedSetFacade savedSetFacade = SavedSetFacade.getNewInstance();
	protected static SecurityFacade securityFacade = SecurityFacade.getNewInstance();
	protected static AdminFacade adminFacade = AdminFacade.getNewInstance();
	/** ImportConfig Facade **/
	protected static ImportConfigFacade icFacade = ImportConfigFacade.getNewInstance();
	protected static ProfileFacade profileFacade = ProfileFacade.getNewInstance();

	/* Abort Flag */
	protected boolean abortFlag = false;	
	protected boolean secondTimeSqlServerSyncIn = false;
    // variables to hold current info for the session, view, job and history - used by other syncIn classes
    protected BjobHistory syncInHistoryVO;
  protected Bsession bsession = null;

	/**
	 * Maps primary-key position to key name. Binding and WHERE-building iterate this map, so
	 * placeholder order follows its iteration order.
	 */
	protected HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

	/*
	 * List of non-primary key columns found from the dynamic attribute metadata
	 */
	protected ArrayList<String> nonPriKeyList = new ArrayList<String>();

	protected boolean canDelete = false;
	protected boolean canUpdate = false;
	protected boolean canInsert = false;

	/* Name of the table that holds the updates */
	protected String updatesTableName = null;

	//reference to the Repository Object VO
	protected BmasterRepository repObj = new BmasterRepository();

	/* VIEW VO */
	protected Bview viewVO = new Bview();

	/*
	 * log file writer for the sync process
	 */
	protected PrintWriter logFileWriter = null;

    /**
     * Keyed "F_" + format attribute id, with the override option indicator as the value. Filled by
     * initializeSyncInSettings.
     */
    protected HashMap<String, Long> syncOptionInds = new HashMap<String, Long>();

	protected String insertStmt = "";
	protected String fullQuery = "";

	protected HashMap<Long, String> priKeyPositionToFNameMap = new HashMap<Long, String>();

	//number of primary keys in view
    protected int numPriKeys = 0;

	protected int numberOfItems = 0;

	protected Bprofile profile;

	// catalog type
	protected BaseCatalog baseCatalog;
	
	/**
	 * Only the session is set here. Job, repository and permission state are filled in later by
	 * the sync-in run.
	 */
	public CatalogSyncInEngine(Bsession bsession) {
		this.bsession = bsession;
	}

	/**
	 * Non-negative codes name the action taken on an item, and the negative codes below give the
	 * reason it was skipped. Every code must stay distinct.
	 */
	private static final int SYNC_IN_ITEM_UPDATE = 0;

	private static final int SYNC_IN_ITEM_NON_UPDATE = 2;

	private static final int SYNC_IN_ITEM_INSERT = 1;

	private static final int SYNC_IN_ITEM_NOOP = -1;
	
	/*
	 * Conditions for the Item Not being Updated or Deleted
	 */

	/** Prohibits Insert of Item */
	private static final int SYNC_IN_ITEM_INSERT_NOT_ALLOWED = -2;

	/** Prohibits Update of Item */
	private static final int SYNC_IN_ITEM_UPDATE_NOT_ALLOWED = -3;

	/** Prohibits Insert of Item WITH Alternate Primary Key */
	private static final int SYNC_IN_ITEM_INSERT_NOT_ALLOWED_ALT_PKEY = -4;

	/** Single Primary Key value is NULL */
	private static final int SYNC_IN_ITEM_SINGLE_PKEY_IS_NULL = -5;

	/** Prohibits Insert of Item (No Primary Key) */
	private static final int SYNC_IN_ITEM_INSERT_NOT_ALLOWED_NO_PRI_PKEY = -6;

	/** User not owner of original Item (and Update of non-owned Item prohibited) */
	private static final int SYNC_IN_ITEM_UPDATE_NOT_OWNER = -7;

	/** User not owner of original Item in Security Context */
	private static final int SYNC_IN_ITEM_UPDATE_NOT_OWNER_SECURITY_CONTEXT = -8;
	
	/*
	 * Names of columns used in the database sync-in tables.
	 */

	/** LINE_NUM */
	private static final String SQL_LINE_NUM = "LINE_NUM";

	/** PK_COL_1 */
	private static final String SQL_PK_COL_1 = "PK_COL_1";

	/** PK_COL_2 */
	private static final String SQL_PK_COL_2 = "PK_COL_2";

	/** PK_COL_3 */
	private static final String SQL_PK_COL_3 = "PK_COL_3";

	/** PK_COL_4 */
	private static final String SQL_PK_COL_4 = "PK_COL_4";

	/** PK_COL_5 */
	private static final String SQL_PK_COL_5 = "PK_COL_5";

	/** TAX_NODE */
	private static final String SQL_TAX_NODE = "TAX_NODE";

	/** ITEM_ID */
	private static final String SQL_ITEM_ID = "ITEM_ID";

	/** ITEM_AUTO_SEQUENCE_NUM */
	private static final String SQL_AUTO_SEQ = "ITEM_AUTO_SEQUENCE_NUM";

	/** B_SYNC_IN_RESULT */
	private static final String SQL_SIRO = "B_SYNC_IN_RESULT";

	/** JOB_ID */
	private static final String SQL_JOB_ID = "JOB_ID";

	/** REPOSITORY_NAME */
	private static final String SQL_REPO = "REPOSITORY_NAME";

	/** ACTION */
	private static final String SQL_ACTION = "ACTION";

	/**
	 * Because this lock is static, all engine instances share it, not just one job.
	 */
	private static final Object historyLock = new Object();

	private SessionFactory factory;
	
	/**
	 * Returns the ids in the item_id column that fall between startRow and endRow, inclusive.
	 */
	private static ArrayList<Long> getItemIdList(String tableName, long startRow, long endRow, Connection conn)
			throws Exception {

		String colName = "item_id";

		return getItemIdList(tableName, colName, startRow, endRow, conn);
	}

	/*
	 * pass in an startRow and endRow to dynamic range return a list of item ids
	 */
	private static ArrayList<Long> getItemIdList(String tableName, String colName, long startRow, long endRow,
			Connection conn) throws Exception {

		ArrayList<Long> returnList = new ArrayList<Long>();

		// Both bounds are inclusive and results come back in ascending order, so startRow 1 and
		// endRow 50 returns every id from 1 to 50 that exists in the table.
		String query = "select " + colName + " from " + tableName + " where " + colName + " <= ? and " + colName
				+ " >=? order by " + colName;

		PreparedStatement stmt = conn.prepareStatement(query);

		// The query puts the upper bound "<= ?" first, so parameter 1 takes endRow and parameter 2
		// takes startRow; swapping them would return nothing whenever startRow < endRow.
		stmt.setLong(2, startRow);
		stmt.setLong(1, endRow);

		ResultSet rs = stmt.executeQuery();

		while (rs.next()) {

			Long itemId = new Long(rs.getLong(1));

			returnList.add(itemId);

		}

		if (rs != null)
			rs.close();

		stmt.close();

		return returnList;
	}

	/**
	 * Maps each group name of the session's user to its group id. A null or empty group list gives
	 * an empty map.
	 */
	private static HashMap<String, Long> retrieveCurUserGroupNameToIdMap(Bsession session) throws Exception {

		HashMap<String, Long> curUserGroupNameToIdMap = new HashMap<String, Long>();

		try {
			List<Bgroup> userGroupList = AdminFacade.getInstance()
					.getUserGroupList(session.getBuser().getUserId(), session);

			if (userGroupList != null && userGroupList.size() > 0) {
				Iterator<Bgroup> iterator = userGroupList.iterator();
				Bgroup group = null;

				while (iterator.hasNext()) {

					group = iterator.next();

					// If two groups share a name, the later one replaces the earlier entry.
					curUserGroupNameToIdMap.put(group.getName(), group.getGroupId());

				}
			}
		} catch (Exception ex) {
			// Any failure is only printed here. The caller gets whatever entries were added before
			// the exception, possibly none.
			ex.printStackTrace();
		}

		return curUserGroupNameToIdMap;
	}

	/**
	 * Creates a new Bsession whose user is the owner of the sync-in job, keeping
	 * the session id of the given session.
	 */
	private Bsession getUserSession(Bsession session) throws Exception {

		Bsession userSession = new Bsession();

		// syncInHistoryVO must already be set with its job before this runs. Otherwise this line
		// throws a NullPointerException.
		userSession.setBuser(adminFacade.getUser(syncInHistoryVO.getBjob().getUserId(), false, session));
		
		// The new session keeps the caller's session id but acts as the job owner.
		userSession.setSessionId(session.getSessionId());
		
		return userSession;

	}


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
		
		    		ItemIdPager pager = new ItemIdPager(conn, query, PAGE_SIZE, syncInHistoryVO.getBjob().getJobId(), itemIdStr);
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

    public class LinkViewObj {
        public BlinkRelationship linkRel = null;
        public BmasterRepository childRep = null;
        public MasterRepositoryObject childMro = null;

        public BformatAttr attrNameFmtAttr = null;
        public BformatAttr attrValueFmtAttr = null;

        public LinkViewObj(BlinkRelationship linkRel, BmasterRepository childRep, MasterRepositoryObject childMro, BformatAttr attrNameFmtAttr, BformatAttr attrValueFmtAttr) {
            this.linkRel = linkRel;
            this.childRep = childRep;
            this.childMro = childMro;

            this.attrNameFmtAttr = attrNameFmtAttr;
            this.attrValueFmtAttr = attrValueFmtAttr;
        }
    }

    /**
     * Maps each key sequence number in priKeyNames to its value, skipping columns DataAccessHelper
     * treats as null-sequence. The skip test always reads priKeyValues, even when useAlternateKeys
     * takes the value from nonPriKeyValues. A column missing from that map is stored as null.
     */
    private static HashMap<Long, String> createPrimaryKeyHashMap(HashMap<Long, String> priKeyNames, 
        HashMap<String, String> priKeyValues, String taxNodeColName, String taxNodeValue, 
        String extAttrColName, String extAttrValue, boolean useAlternateKeys, 
        HashMap<String, String> nonPriKeyValues, Connection conn) throws Exception {
    
        HashMap<Long, String> getItemPriKeysMap = new HashMap();
    
        Iterator<Long> iterPK = priKeyNames.keySet().iterator();
    
        while (iterPK.hasNext()) {
            Long p = iterPK.next();
            if (!DataAccessHelper.isNullSequence(priKeyNames.get(p), priKeyValues.get(priKeyNames.get(p)))) {
                if (useAlternateKeys) {
                    getItemPriKeysMap.put(p, nonPriKeyValues.get(priKeyNames.get(p)));
                } else {
                    getItemPriKeysMap.put(p, priKeyValues.get(priKeyNames.get(p)));
                }
            }
    
        }

        return getItemPriKeysMap;
    }

    private static String getAttrName(String colName, Connection conn) throws Exception {
        String name = "";
    
        name = FmtAttrManager.getInstance().getFormatAttrName(com.mitevan.epim.shared.util.EPIMUtility.getFormatAttrIdFromFName(colName));

        return name;
    }

    /**
     * Returns every column of the view with no sort criteria, so the order is whatever the query
     * returns.
     */
    private static List<BviewColumn> getViewCols(Bview viewVO, Bsession bsession, Session s) throws Exception {
        List<BviewColumn> resultList = null;
    
        SearchCriteria mySearchCriteria = new SearchCriteria("bview.viewId", "=", viewVO.getViewId());
    
        ArrayList<SearchCriteria> searchCri = new ArrayList();
        ArrayList<SortCriteria> sortCri = new ArrayList();
    
        searchCri.add(mySearchCriteria);
    
        resultList = DataAccessHelper.executeQuery(bsession, s, new BviewColumn(), searchCri, sortCri);
    
        return resultList;
    }

    /**
     * Builds the column lists for each linked relationship and fills sieavi from those of sub type
     * "0". Attribute-level state (SQL, headings, special attributes, defaults) is overwritten for
     * each such relationship, so sieavi gets the values of the last one iterated.
     */
    private HashMap<Long, ArrayList<BviewColumn>> setLinkedViewCols(HashMap<Long, Long> linkRelSync, 
            SyncInExtAttrViewInfo sieavi, Connection conn, Bsession bsession, Session session) throws Exception {
        
        HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = new HashMap();

        HashMap<String, BviewColumn> viewColMap = new HashMap();
        ArrayList<String> viewColsUsed = new ArrayList();
        HashMap<String, String> existingColNamesMap = new HashMap();

        String linkedDataSql = null;
        HashMap<String, String> colHeadingMap = new HashMap();
        HashMap<String, Long> colHeadingSeqMap = new HashMap();

        String parentQuery = null;
        HashMap<String, String> parentMetaDataMap = new HashMap();

        BformatAttr taxNodeFA = null;
        BformatAttr linkToParentIdFA = null;
        BformatAttr taxonomyNameFA = null;
        BformatAttr seqFA = null;
        
        BformatAttr extAttrNameFA = null;
        BformatAttr extAttrValueFA = null;

        HashMap<String, String> attrDefaultMap = null;

        Bview thisView = null;

        HashMap<Long, String> newPriKeyNames = null;
        String itemWhere = null;

        //-- do not envoke db queries when no relationship links to be synced
        if (linkRelSync == null || linkRelSync.size() == 0) {
            // sieavi is not initialized on this path; callers get only the empty map back.
            return linkedViewCols;
        }

        
        Iterator<Long> linkRelIter = linkRelSync.keySet().iterator();
        while (linkRelIter.hasNext()) {
            Long linkRelId = linkRelIter.next();
            Long viewId = linkRelSync.get(linkRelId);
            Bview view = repositoryFacade.getView(viewId, bsession);
            
            ArrayList<BviewColumn> linkRelCols = new ArrayList();
        
            Iterator<BviewColumn> viewColIter = getViewCols(view, bsession, session).iterator();
            while (viewColIter.hasNext()) {
                BviewColumn vc = viewColIter.next();
                linkRelCols.add(vc);
            }

            //-- add to linked view cols map
            linkedViewCols.put(linkRelId, linkRelCols);
            // Reassigned for every view, so after the loop it holds the key columns of whichever
            // view the HashMap iterated last.
            newPriKeyNames = setUpPriKeyCols(view, false, conn);
        
        }
        
        ArrayList<LinkViewObj> linkedViewObjList = setupLinkedViewObjList(linkedViewCols, bsession);
        
        //-- loop again and set up objects that are dependent on data in setupLinkedViewObjList
        Iterator<Long> iter = linkedViewCols.keySet().iterator();
        while (iter.hasNext()) {
            Long linkRelationshipId = iter.next();

            LinkViewObj lvo = getLinkViewObjFromList(linkedViewObjList, linkRelationshipId);

            // A null sub type code is skipped as well, so only an exact "0" reaches the attribute
            // setup below.
            if ((lvo.linkRel.getSubTypeCode() == null) || (!(lvo.linkRel.getSubTypeCode().equals("0")))) {
                //-- not attribute relationship type so skip this one
                // if link_rel.sub_type_code = 0 then processing attribute link only 
                continue;
            }

            ArrayList<BviewColumn> viewCols = (ArrayList) linkedViewCols.get(linkRelationshipId);

            // viewColMap and existingColNamesMap are shared by all relationships, so a name
            // repeated in a later view is suffixed too. A column "Color" seen three times is
            // stored as "Color", "Color_2" and "Color_3", while existingColNamesMap keeps "Color"
            // -> "3".
            int count = 0;

            Iterator<BviewColumn> vIter = viewCols.iterator();
            while (vIter.hasNext()) {
                BviewColumn vc = vIter.next();
                // thisView comes from the last column, so a view with no columns leaves it as the
                // previous relationship set it, or null.
                thisView = vc.getBview();
                count = 1;
                
                String existingName = vc.getName();

                BviewColumn existingCol = viewColMap.get(existingName);

                if (existingCol != null) {
                    String countStr = existingColNamesMap.get(existingName);

                    count = new Long(countStr).intValue() + 1;

                    existingColNamesMap.put(existingName, new StringBuilder().append(count).toString());

                    existingName = new StringBuilder(String.valueOf(existingName)).append("_").append(count).toString();
                } else {
                    existingColNamesMap.put(existingName, new StringBuilder().append(count).toString());
                }

                viewColMap.put(existingName, vc);
            }

            // Skipped until some attribute relationship has had at least one column.
            if (thisView != null) {
                // viewColsUsed is passed in and read right after, so its contents after this call
                // drive the heading loop.
                linkedDataSql = constructLinkedDataSql(viewCols, viewColMap, viewColsUsed);

                for (int i = 0; i < viewColsUsed.size(); i++) {
                    String key = viewColsUsed.get(i);

                    //-- get view column name headings
                    Long thisView_viewId = thisView.getViewId();
                    
                    String value = getExtAttrColNameHeading(key, null, thisView_viewId, conn);
        
                    //-- trim off 'Attr Value' label
                    colHeadingMap.put(key, stripAttrValuePrefix(value));

                }

                colHeadingSeqMap = getExtAttrColNameSequence(thisView.getViewId(), conn);

                parentQuery = constructParentPriKeyQuery(lvo.linkRel, parentMetaDataMap);

                // Special function 2 falls back to 25 when the child repository defines no
                // attribute for 2.
                taxNodeFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 2L);

                if (taxNodeFA == null) {
                    taxNodeFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 25L);
                }

                linkToParentIdFA = getJoinFmtAttr(lvo.linkRel);

                taxonomyNameFA  = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 3L);
                seqFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 1L);

                extAttrNameFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 13L);

                // Attributes 13 and 14 are required: their absence is logged as SEVERE and stops
                // the sync with a CatalogException.
                if (extAttrNameFA == null) {
                    String str = new StringBuilder("Attribute Name attribute has not been defined as a primary key for repository: ").append(lvo.childMro.getMasterRepository().getName()).toString();

                    logger.log(Level.SEVERE, str);

                    Object[] vargs = {str};

                    throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
                }

                extAttrValueFA = repositoryDataFacade.findSpecialFunctionFmtAttr(lvo.childMro, 14L);

                if (extAttrValueFA == null) {
                    String str = new StringBuilder("Attribute Value attribute has not been defined as a primary key for repository: ").append(lvo.childMro.getMasterRepository().getName()).toString();

                    logger.log(Level.SEVERE, str);

                    Object[] vargs = {str};

                    throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
                }

                itemWhere = constructExtAttrItemPKeyWhere(newPriKeyNames);

                HashMap<String, String> attrDefaultOverrideMap = new HashMap();

                // Needs syncInHistoryVO with a job set; the override map passed here is always
                // empty.
                attrDefaultMap = initializeAttrDefaultValues(lvo.childRep.getRepositoryId(), attrDefaultOverrideMap, this.syncInHistoryVO.getBjob().getJobId(), conn, bsession);
            }
        }

        // sieavi is passed to its own initialize as the first argument.
        sieavi.initialize(sieavi, linkedViewCols, linkedViewObjList, viewColMap, viewColsUsed, 
                existingColNamesMap, linkedDataSql, colHeadingMap, colHeadingSeqMap, parentMetaDataMap, 
                parentQuery, taxNodeFA, linkToParentIdFA, taxonomyNameFA, seqFA, attrDefaultMap, 
                thisView, newPriKeyNames, extAttrNameFA, extAttrValueFA, null, itemWhere);

        return linkedViewCols;
    }

    /**
     * Removes every "Attr Value." in the string, not only a leading one: "Attr Value.Color" ->
     * "Color". Null is returned as is.
     */
    private static String stripAttrValuePrefix(String val) throws Exception {
 	String retVal = val;

 	if (val != null) {
            retVal = val.replace("Attr Value.", "");
 	}

 	return retVal;
     }

    /**
     * A null list means no column is a media attribute.
     */
    private static boolean isMediaAttr(String colName, ArrayList<String> mediaAttrList) throws Exception {
        boolean returnValue = false;

        if ((mediaAttrList != null) && (mediaAttrList.contains(colName))) {
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * "FQNAME=a/b.jpg;x" becomes "FQNAME=a/b.jpg" and "a/b.jpg" becomes "FQNAME=a/b.jpg". A
     * prefixed value with no ';' is returned unchanged, and null or empty values pass through. The
     * prefix fills indexes 0 to 6, so any ';' found is past it.
     */
    private static String convertMediaValue(String value) throws Exception {
        String returnValue = value;

        if ((value != null) && (value.length() > 0)) {
            if (value.startsWith("FQNAME=")) {
                if (value.indexOf(";") > 6) {
                    returnValue = value.substring(0, value.indexOf(";"));
                }

            } else {
                returnValue = new StringBuilder("FQNAME=").append(value).toString();
            }

        }

        return returnValue;
    }

    /**
     * Joins the ids with ", ", for example [5, 9] -> "5, 9". An empty list gives "".
     */
    private static String composeItemIdListStr(ArrayList<Long> itemIdList) throws Exception {
        String retVal = "";
        boolean first = true;
    
        Iterator<Long> idIter = itemIdList.iterator();
        while (idIter.hasNext()) {
            Long id = idIter.next();
    
            if (first) {
                first = false;
            } else {
                retVal = new StringBuilder(String.valueOf(retVal)).append(", ").toString();
            }
            retVal = new StringBuilder(String.valueOf(retVal)).append(id.intValue()).toString();
        }
        return retVal;
    }

    /**
     * Ids [5, 9] on table T give "select * from T where item_id in (5, 9) order by id".
     * Deduplication imports filter on ID instead. The list needs at least one id, since an empty
     * list leaves the IN clause empty.
     */
    private static String composeRetrievalQuery(ArrayList<Long> itemIdList, String tableName, boolean isDeduplicationImport) throws Exception {
        String retrieval = new StringBuilder("select * from ").append(tableName).append(" where ").toString();

        if (isDeduplicationImport) {
            retrieval = new StringBuilder(String.valueOf(retrieval)).append("ID in (").toString();
        } else {
            retrieval = new StringBuilder(String.valueOf(retrieval)).append("item_id in (").toString();
        }
    
        String idListStr = composeItemIdListStr(itemIdList);
        retrieval = new StringBuilder(String.valueOf(retrieval)).append(idListStr).append(") order by id").toString();
    
        return retrieval;
    }

    /**
     * True if any key that is not a null-sequence column is null, blank, or the text "null" in any
     * case. An empty map gives false.
     */
    private static boolean NonSequenceNullPk(HashMap<String, String> priKeyValues) throws Exception {
        boolean retVal = false;
        Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
        while (priKeyIter.hasNext()) {
            String fName = priKeyIter.next();
            String value = priKeyValues.get(fName);

            if (!DataAccessHelper.isNullSequence(fName, value)) {
                if ((value == null) || (value.equalsIgnoreCase("null")) || (value.trim().length() == 0)) {
                    retVal = true;
                }
            }

        }
        return retVal;
    }

    /**
     * Keys are resolved to format attribute names, giving "Name: value, Name2: value2" in HashMap
     * order.
     */
    private static String printPriKeyValues(HashMap<String, String> priKeyValues) throws Exception {
        String retVal = "";
        boolean first = true;
        Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
        while (priKeyIter.hasNext()) {
            String fName = priKeyIter.next();
            String name = fmtAttrManager.getFormatAttrName(fName);
            String value = priKeyValues.get(fName);

            if (first) {
                first = false;
            } else {
                retVal = new StringBuilder(String.valueOf(retVal)).append(", ").toString();
            }
            retVal = new StringBuilder(String.valueOf(retVal)).append(name).append(": ").append(value).toString();
        }

        return retVal;
    }

    /**
     * True only when every value is null, blank or "null" in any case. An empty map gives true.
     */
    private static boolean isAllNullPkValues(HashMap<String, String> priKeyValues) throws Exception {
        boolean allNullPkValues = true;
        Iterator<String> priKeyIter = priKeyValues.keySet().iterator();
        while (priKeyIter.hasNext()) {
            String fName = priKeyIter.next();
            String value = priKeyValues.get(fName);

            if (value != null && (!value.equalsIgnoreCase("null") && value.trim().length() != 0)) {
                allNullPkValues = false;
            }
        }
        return allNullPkValues;
    }

    /**
     * Reads SAVED_SET_NAME from the job XML and finds that set in the job's repository. If none
     * exists, it creates an unshared set owned by the job's user with SAVED_SET_DESC as its
     * description. Returns null when there is no XML, no data hash or an empty name.
     */
    private static BsavedSet retrieveSavedSet(Bjob thisJob, Bsession bsession) throws Exception {
        BsavedSet savedSet = null;

        if (thisJob.getAdditionalXmlData() != null) {
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
            if (jobXmlObj != null) {
                HashMap<String, ?> dataHash = jobXmlObj.getDataHash();

                if (dataHash != null) {
                    String val = (String) dataHash.get("SAVED_SET_NAME");
                    String valDesc = (String) dataHash.get("SAVED_SET_DESC");

                    if ((val != null) && (val.length() > 0)) {
                        SavedSetFacade ssf = SavedSetFacade.getNewInstance();
                        savedSet = ssf.getSavedSet(val, thisJob.getBmasterRepository().getMasterRepositoryId(), bsession);

                        if (savedSet == null) {
                            BsavedSet bss = new BsavedSet();

                            ArrayList<Long> repoIdList = new ArrayList();
                            if (thisJob.getBmasterRepository() != null) {
                                repoIdList.add(thisJob.getBmasterRepository().getMasterRepositoryId());
                            }
                            Buser user = adminFacade.getUser(thisJob.getUserId(), false, bsession);
                            bss.setBuser(user);
                            bss.setSharedInd(new Long(0));
                            bss.setName(val);
                            bss.setDescription(valDesc);
                            savedSet = SavedSetFacade.getNewInstance().storeSavedSet(bss, repoIdList, bsession);
                        }
                    }

                }

            }

        }

        return savedSet;
    }

    /**
     * A key attribute with sequence number 3 gives "PK_COL_3". The fallback from 2 to 25 applies
     * only to special function 2. Returns null when no attribute is found.
     */
    private static String composeSpecialColName(MasterRepositoryObject mro, long specialFunctionInd) throws Exception {
        String taxNodeColName = null;

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, specialFunctionInd);

        if ((bfa == null) && (specialFunctionInd == 2)) {
            bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 25L);
        }

        if (bfa != null) {
            taxNodeColName = new StringBuilder("PK_COL_").append(bfa.getPkeySeqNum().intValue()).toString();
        }

        return taxNodeColName;
    }

    /**
     * An attribute id of 1042 gives "F_1042". There is no fallback here, and the result is null
     * when no attribute is found.
     */
    private static String composeSpecialColFName(MasterRepositoryObject mro, long specialFunctionInd) throws Exception {
        String taxNodeColName = null;

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, specialFunctionInd);

        if (bfa != null) {
            taxNodeColName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();
        }

        return taxNodeColName;
    }

    /**
     * Requires the repository to define a special function 14 attribute, since its id builds the
     * prefix. Matching is by prefix, so a name such as "F_1042_2" counts for "F_1042".
     * composeNonExtAttrColNames returns exactly the names left out here.
     */
    private static ArrayList<String> composeExtAttrColNames(ArrayList<String> nonPriKeyList, BmasterRepository masterRep, Bsession bsession) throws Exception {
        ArrayList<String> colNames = new ArrayList();

        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(masterRep.getMasterRepositoryId(), bsession);

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 14L);

        String sysName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();

        Iterator<String> iter = nonPriKeyList.iterator();
        while (iter.hasNext()) {
            String nonPriKeyName = iter.next();
            if (nonPriKeyName.startsWith(sysName)) {
                colNames.add(nonPriKeyName);
            }

        }

        return colNames;
    }

    /**
     * Complement of composeExtAttrColNames: every name that does not start with the special
     * function 14 prefix. It has the same precondition.
     */
    private static ArrayList<String> composeNonExtAttrColNames(ArrayList<String> nonPriKeyList, BmasterRepository masterRep, Bsession bsession) throws Exception {
        ArrayList<String> colNames = new ArrayList();

        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(masterRep.getMasterRepositoryId(), bsession);

        BformatAttr bfa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 14L);

        String sysName = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();

        Iterator<String> iter = nonPriKeyList.iterator();
        while (iter.hasNext()) {
            String nonPriKeyName = iter.next();
            if (!nonPriKeyName.startsWith(sysName)) {
                colNames.add(nonPriKeyName);
            }

        }

        return colNames;
    }

    /**
     * Defaults to true. Only "true"/"1" and "false"/"0" are recognized, case-insensitively, and
     * any other value keeps the default.
     */
    private static boolean isPerformDuplicateCheckIfNullPk(Bjob thisJob) throws Exception {
 	boolean result = true;

 	String trueStr = "true";
 	String falseStr = "false";
 	String trueValStr = "1";
 	String falseValStr = "0";

 	String performStr = ItemData.getStringXmlValueFromJobInfo(thisJob.getAdditionalXmlData(), "SYNC_PERFORM_DUPLICATE_FOR_NULL_PK");

 	if (performStr != null) {
            if ((performStr.equalsIgnoreCase(trueStr)) || (performStr.equalsIgnoreCase(trueValStr))) {
                result = true;
            } else if ((performStr.equalsIgnoreCase(falseStr)) || (performStr.equalsIgnoreCase(falseValStr))) {
                result = false;
            }

 	}

 	return result;
     }

    /**
     * Returns null when the job has no import config id. Otherwise it checks the configured detail
     * with the instance bsession.
     */
    private BlinkRelationship isImportConfigExtendedRepo(Long jobId, Session session) throws Exception {
        BlinkRelationship returnValue = null;

        Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);

        if (importConfigId != null) {
            Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
            BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);

            BimportConfigDetail icd = syncInConfigGetSpecifiedDetail(ic, icdId);

            BlinkRelationship lr = iUtil.isExtendedAttrRepo(icd, session, bsession);

            if (lr != null) {
                returnValue = lr;
            }

        }

        return returnValue;
    }

    /**
     * A null detail gives null without querying.
     */
    private BlinkRelationship isImportConfigExtendedRepo(BimportConfigDetail icd, Session session) throws Exception {
        BlinkRelationship returnValue = null;

        if (icd != null) {
            BlinkRelationship lr = iUtil.isExtendedAttrRepo(icd, session, bsession);

            if (lr != null) {
                returnValue = lr;
            }
        }

        return returnValue;
    }

    /**
     * A null detail gives null without querying.
     */
    private BlinkRelationship isDAMLinkRepo(BimportConfigDetail icd, Session session) throws Exception {
        BlinkRelationship returnValue = null;

        if (icd != null) {
            BlinkRelationship lr = iUtil.isDAMLinkRepo(icd, session, bsession);

            if (lr != null) {
                returnValue = lr;
            }
        }

        return returnValue;
    }

    /**
     * Maps true to 1 and false to 0.
     */
    private static int getIntValue(boolean val) {
        int retVal = 0;
    
        if (val) {
            retVal = 1;
        }

        return retVal;
    }

    /**
     * Returns false without doing any work if the job is aborted or in error, or if either flag is
     * not yet set. Returns true only when the batch runs to the end. Every failure marks the job
     * in error, so later batches of the same job stop at the in-error check below.
     */
    public boolean syncInMultiThreadBatch(Long jobId, Long batchId, ArrayList<Long> itemIdList)
            throws CatalogException {

        logger.log(Level.INFO, "Enter batchId = "+batchId);
        boolean result = true;
        long batchStartTime = System.currentTimeMillis();
        Long savedSetId = null;
        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;

        // A null flag means the job setting is not ready, and it is treated the same as aborted.
        Boolean hasAborted = SyncInJobSetting.getInstance().isAborted(jobId);
        if (hasAborted == null || hasAborted)
            return false; // just return if we haven't set it

        Boolean inError = SyncInJobSetting.getInstance().isInError(jobId);
        if (inError == null || inError)
            return false; // just return if status hasn't been set yet

        // Every batch reads from this updates table. Without it nothing can be retrieved, so the
        // batch fails at once.
        this.updatesTableName = SyncInJobSetting.getInstance().getUpdatesTableName(jobId);
        if (this.updatesTableName == null) {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession)+" "+env.getMessageByLocale("catalog.savedSetImport.table.name.null", bsession));
            result = false;

            Object[] vargs = new Object[0];
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
        } else {
            try {
            /*
             * Extract contextual information about sync or save set import from the job setting cache
             */
            this.repObj = SyncInJobSetting.getInstance().getRepObj(jobId);
            this.viewVO = SyncInJobSetting.getInstance().getViewVO(jobId);
            this.canDelete = SyncInJobSetting.getInstance().getCanDelete(jobId);
            this.canInsert = SyncInJobSetting.getInstance().getCanInsert(jobId);
            this.canUpdate = SyncInJobSetting.getInstance().getCanUpdate(jobId);
            this.priKeyNames = SyncInJobSetting.getInstance().getPriKeyNames(jobId);
            Date effectiveDate = null;
            this.logFileWriter = SyncInJobSetting.getInstance().getLogFileWriter(jobId);
            this.nonPriKeyList = SyncInJobSetting.getInstance().getNonPriKeyList(jobId);
            this.syncOptionInds = SyncInJobSetting.getInstance().getSyncOptionInds(jobId);
            String taxNodeValue = SyncInJobSetting.getInstance().getTaxNodeValue(jobId);
            ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);
            int savedSetOnlyInd = getIntValue(importOpts.getIsSavedSetOnly());
            boolean carryForward = false;
            this.syncInHistoryVO = SyncInJobSetting.getInstance().getSyncInHistoryVO(jobId);
            /*
             * Some static contextual information used in doBatch()
             */
            String extAttrColName = null;
            String attrValueFName = null;
            String taxNodeColName = null;
            HashMap<Long,ArrayList<BviewColumn>> linkedViewCols = SyncInJobSetting.getInstance().getLinkedViewCols(jobId);
            String extAttrPKColName = null;
            boolean useAlternateKeys = SyncInJobSetting.getInstance().getUseAlternateKeys(jobId);
            boolean extendedAttrSync = importOpts.getShouldExtendedAttrSync();
            boolean mustAddTaxNodeCol = SyncInJobSetting.getInstance().getMustAddTaxNodeCol(jobId);
            int performPKColUpdateInd = getIntValue(importOpts.getShouldPerformPKColUpdate());
            int performSequenceGenInd = getIntValue(importOpts.getShouldPerformSequenceGen());
            boolean isDeduplication = SyncInJobSetting.getInstance().getIsDeduplicationImport(jobId);
            String consolidatedTableName = importOpts.getDeduplicationConsolidatedTableName();
            String matchedTableName = importOpts.getDeduplicationMatchedTableName();

            boolean checkForChanges = SyncInJobSetting.getInstance().getCheckForChangedDataRepoInList(jobId);
            if (checkForChanges)
                importOpts.setCheckForChangedDataRepoInList(true);

            // Abort is checked again after the settings are loaded, so an abort raised meanwhile
            // stops the batch before a session or connection is opened.
            hasAborted = SyncInJobSetting.getInstance().isAborted(jobId);
            if (hasAborted == null || hasAborted)
                return false; // just return if we haven't set it
            // Both are released in the finally block through closeIfLocal.
            chSession = new CustomHibernateSession(factory);
            org.hibernate.Session  session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection dbConn = customConnection.getConnection();

            initializeSyncInSettings(dbConn);

            // Marking the job aborted here makes the other batches of this job return false at
            // their own abort check.
            if (checkAbortStatus()) {
                SyncInJobSetting.getInstance().abort(syncInHistoryVO.getBjob().getJobId());
                return false;
            }
            Bjob thisJob = jobsFacade.getJob(jobId, bsession);
            boolean allowEventHandler = importOpts.getShouldAllowExternalTriggers();
            boolean performDuplicateCheckIfNullPk = isPerformDuplicateCheckIfNullPk(thisJob);
            // Set before the facade calls below, which all take bsession.
            bsession.setSecurityContextValue(new Long(importOpts.getSecurityContextValue()));
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(repObj.getMasterRepositoryId(),bsession);
            MasterRepositoryObject mro = repositoryFacade.getMasterRepository(repObj.getMasterRepositoryId(), bsession);
            List<BitemSecurity> itemSecurityList = securityFacade.getItemSecurityForRepositoryUser(repObj.getMasterRepositoryId(),bsession, session);

            savedSetId = importOpts.getSavedSetId();
            BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
            // The temporary saved set replaces the saved set from the options only when an import
            // config exists for the job.
            if( (ic!=null) && (importOpts.getTempSavedSetId()!=null) ){
                savedSetId = importOpts.getTempSavedSetId();
            }

            logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));
            writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.start", bsession),
                    Calendar.getInstance().getTime(), String.valueOf(batchId)));

            logger.log(Level.INFO, "Query for items in batch batchId="+batchId);

            ArrayList<String> mediaAttrList = initializeMediaAttrList(dbConn, repObj);

            ArrayList<LinkViewObj> linkedViewObjList = null;
            if (linkedViewCols != null) {
                // build the LinkViewObj objects for the linked view columns
                linkedViewObjList = setupLinkedViewObjList(linkedViewCols, bsession);
            }
            String itemWhere = constructItemPKeyWhere(priKeyNames, SyncInJobSetting.getInstance().getUseAlternateKeys(jobId));

            taxNodeColName = composeSpecialColName(mro, 2L);
            extAttrPKColName = composeSpecialColName(mro, 13L);
            extAttrColName = composeSpecialColFName(mro, 13L);
            attrValueFName = composeSpecialColFName(mro, 14L);


            if (isDeduplication) {
                // Start and end row will be incremented with respect to batch id
                long startRow = 1 + (batchId - 1) * PAGE_SIZE;
                long endRow = PAGE_SIZE * batchId;
                doDeduplicationDeletes(jobId, batchId, consolidatedTableName, matchedTableName, startRow, endRow, dbConn);
            }

            BlinkRelationship lr = null;

            String retrieval = composeRetrievalQuery(itemIdList, this.updatesTableName, isDeduplication);
            // view PLT tables are keyed by id instead of item_id
            if (importOpts.getViewPltTableName() != null && importOpts.getViewPltTableName().length() > 0)
                retrieval = retrieval.replace("where item_id", "where id");

            try {
                // A non-null link relationship sends the batch down the extended attribute path.
                // That path runs once and is not retried.
                lr = isImportConfigExtendedRepo(jobId, session);
                if (lr != null) {
                    doExtendedAttrBatch(retrieval, batchId, batchStartTime, jobId, mro, taxNodeValue, lr,
                            performDuplicateCheckIfNullPk, itemWhere, itemSecurityList, carryForward,
                            effectiveDate, allowEventHandler, savedSetOnlyInd, performPKColUpdateInd,
                            performSequenceGenInd, thisJob, savedSetId, null, priKeyNames, itemIdList, dbConn, bsession, session);
                } else {

                    // retry the batch on database problems such as deadlocks
                    DBRetryInfo retry = new DBRetryInfo(logger);
                    do {

                        // State from the previous attempt has to be cleared before each run.
                        retry.clear();
                        doBatch(retrieval, batchId, batchStartTime, dbConn, session, extendedAttrSync,
                                linkedViewCols, itemWhere, mediaAttrList, thisJob, savedSetId, mdo,
                                itemSecurityList, taxNodeValue, mustAddTaxNodeCol, taxNodeColName, extAttrPKColName,
                                extAttrColName, attrValueFName, useAlternateKeys, linkedViewObjList,
                                allowEventHandler, performDuplicateCheckIfNullPk, savedSetOnlyInd,
                                performPKColUpdateInd, performSequenceGenInd, itemIdList, retry);


                        // Before the next attempt the connection and session are replaced and the
                        // thread waits for the retry interval. The same retrieval query is run
                        // again.
                        if (!retry.isLastRetry()) {
                            logger.log(Level.SEVERE, "Database problem, retry doBatch #" + batchId.intValue());
                            writeLog("Database problem, will retry batch #" + batchId.intValue());
                            logger.log(Level.SEVERE, "reset DB Connection");
                            dbConn = DataAccessHelper.resetConnection();
                            session = DataAccessHelper.resetSession();
                            Thread.sleep(retry.getInterval());
                        }

                    } while (!retry.isLastRetry());
                }
            }  catch (Exception e) {
                e.printStackTrace();
                logger.log(Level.SEVERE, "EXCEPTION during batch " + batchId + " retrieval: " + retrieval);
                throw e;
            }

        } catch (CatalogException ex) {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
            SyncInJobSetting.getInstance().inError(syncInHistoryVO.getBjob().getJobId());
            this.syncInHistoryVO.setStatus( EPIMConstants.SYNC_JOB_ERROR );
            this.updateSyncInHistoryStatus( chSession.getSession() );
            result = false;
            writeLog(Calendar.getInstance().getTime() + ": "
                    + env.getMessageByLocale("catalog.syncIn.failed", bsession));
            Object[] vargs = new Object[0];
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
            SyncInJobSetting.getInstance().inError(syncInHistoryVO.getBjob().getJobId());
            result = false;
            writeLog(Calendar.getInstance().getTime() + ": "
                    + env.getMessageByLocale("catalog.syncIn.failed", bsession));
            Object[] vargs = new Object[0];
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
        } finally {
            // Close failures are ignored so they cannot replace the result or the exception that
            // is already propagating.
            try {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            } catch (Exception ignore) {
            };
            try {
                if (chSession != null)
                    chSession.closeIfLocal();
            } catch (Exception ignore) {
            };
            logger.log(Level.INFO, "Exit batchId="+batchId);
        }
        return result;
        }
    }

    /**
     * Returns null if the job has no map, repositoryId is null, or the repository has no entry.
     */
    private static String getAutoGenColName(Long jobId, Long repositoryId) {
        String value = null;
        HashMap<Long,String> autoGenColNameMap = SyncInJobSetting.getInstance().getAutoSeqColNameMap(jobId);
        if((autoGenColNameMap!=null) && (repositoryId!=null))
            value = autoGenColNameMap.get(repositoryId);
        return value;
    }

    /**
     * Returns the smallest id as an int, or 1 for a null list. For [7, 3, 9] it returns 3. When
     * the first id is 1, the list is not scanned. An empty list throws from get(0).
     */
    private static int getStartingPltNum(ArrayList<Long> itemIdList) throws Exception {
        int returnVal = 1;
        boolean done = false;

        if (itemIdList != null) {
            returnVal = itemIdList.get(0).intValue();
            if (returnVal != 1) {
                Iterator<Long> idIter = itemIdList.iterator();
                while (idIter.hasNext() && !done){
                    Long id = idIter.next();
                    if (id.intValue() < returnVal)
                        returnVal = id.intValue();
                }
            }
        }
        return returnVal;
    }

    // Returns null if an Auto Sequence Generation format attribute is not found.
    private static String findAFormatAttr(Long parentRepoId, Bsession bsession) throws Exception {
        boolean found = false;
        String returnVal = null;

        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(parentRepoId, bsession);
        List<BrepositoryFmtAttrMapping> rfamList = mro.getRepositoryFmtAttrMappingList();
        if (rfamList != null && rfamList.size() > 0) {
            Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
            while (iter.hasNext() && !found) {
                BrepositoryFmtAttrMapping rfam = iter.next();
                BformatAttr bfa = rfam.getBformatAttr();
                if (EPIMUtility.isSeqGenFormatAttr(bfa)) {
                    found = true;
                }
                if (found) {
                    if ( (rfam.getSearchableInd() == null) || (rfam.getSearchableInd().intValue() < 1) ) {
                        String str = bfa.getName()+" attribute MUST be a Relational attribute for repository: "+mro.getMasterRepository().getName();
                        logger.log(Level.SEVERE, str);
                        Object[] vargs = {str};
                        throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, bsession);
                    }
                }
                if (found)
                    returnVal = new StringBuilder("F_").append(bfa.getFormatAttrId().intValue()).toString();
            }
        }
        return returnVal;
    }

    /**
     * For "F_12" this gives " and COALESCE(tableC.F_12,'') = COALESCE(tableB.F_12,'') ". A null
     * key and an empty key therefore compare equal.
     */
    private static String constructMatchingPkStr(String pkCol) {
        StringBuffer retVal = new StringBuffer();
        retVal.append(new StringBuilder(" and COALESCE(tableC.").append(pkCol).append(",'') = COALESCE(tableB.").append(pkCol).append(",'') ").toString());
        return retVal.toString();
    }

    // called from setParentLRValues()
    private int isAPriKeyPosition(String colName) {
        int retVal = 0;
        boolean found = false;

        if (priKeyNames != null) {
            Iterator<Long> iter = this.priKeyNames.keySet().iterator();
            while (iter.hasNext() && !found) {
                Long pkeyNum = iter.next();
                String pkeyName = this.priKeyNames.get(pkeyNum);
                if (pkeyName.equals(colName)) {
                    found = true;
                    retVal = pkeyNum.intValue();
                }
            }
        }
        return retVal;
    }

    // Returned hash map will never be null, it may just be empty.
    private HashMap<String, String> setParentLRValues(ParentValueInfo pvi, Connection conn, Long repoId) throws Exception {

        int pknum = 0;
        ResultSet rs = null;
        PreparedStatement st = null;
        HashMap<String, String> parentValueMap = new HashMap<String, String>();
        ArrayList<String> snapshotCols = new ArrayList<String>();

        logger.log(Level.INFO, "Enter");

        try {
            if (  (pvi != null)  &&  (pvi.getLRJoinColFnames() != null) ) {
                Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
                while (iter.hasNext()) {
                    String childJoinFname = iter.next();
                    String parentJoinFname = pvi.getLRJoinColFnames().get(childJoinFname);

                    // The parent auto-sequence column takes precedence even when it is also a
                    // primary key column.
                    if ( parentJoinFname.equals( pvi.getParentAutoSeqFname() ) ) { // store the AutoSeqValue value in the parentValueMap
                        parentValueMap.put(parentJoinFname, pvi.getParentAutoSeqNum());
                    }
                    else if ( ( pknum = isAPriKeyPosition(parentJoinFname) ) > 0 ) {
                        // Only key positions 1 to 5 are filled. A higher position adds no entry
                        // and also does not go to the snapshot query.
                        if ( pknum == 1 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue1());
                        else if ( pknum == 2 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue2());
                        else if ( pknum == 3 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue3());
                        else if ( pknum == 4 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue4());
                        else if ( pknum == 5 )
                            parentValueMap.put(parentJoinFname, pvi.getKeyValue5());
                    }
                    else { // add this column name to our list of snapshotCols, we will need to execute a query to retrieve the value from the snapshot table
                        // Values that are neither the auto-sequence value nor a key value have to
                        // be read from the parent's snapshot row.
                        snapshotCols.add(parentJoinFname);
                    }
                }

                // execute query to obtain values from the snapshot row

                if ( (snapshotCols != null) && (snapshotCols.size() > 0) ) {
                    HashMap<String, Long> colDataTypeMap = new HashMap<String, Long>();
                    String sql = new StringBuilder("SELECT ").append(snapshotCols.get(0)).toString();
                    for (int i=1; i < snapshotCols.size(); i++)
                        sql = new StringBuilder(sql).append(", ").append(snapshotCols.get(i)).toString();
                    // For columns F_44 and F_45, repository 7 and parent item 100, this gives
                    // "SELECT F_44, F_45 FROM B_SNAPSHOT_7 WHERE ITEM_ID = 100".
                    sql = new StringBuilder(sql).append(" FROM ").append("B_SNAPSHOT_").append(repoId).append(" WHERE ITEM_ID = ").append(pvi.getParentItemId()).toString();

                    st = conn.prepareStatement(sql);
                    rs = st.executeQuery();

                    ResultSetMetaData rsmd = rs.getMetaData();
                    // Metadata is read by position, which matches the order in which snapshotCols
                    // built the select list.
                    for (int i = 0; i < snapshotCols.size(); i++) {
                        int dataType = rsmd.getColumnType(i + 1);
                        colDataTypeMap.put(snapshotCols.get(i), new Long(dataType));
                    }

                    // If more than one row matches, the last row's values win.
                    while (rs.next()) {
                        Iterator<String> iter2 = snapshotCols.iterator();
                        while (iter2.hasNext()) {
                            String colName = iter2.next();
                            String value = "";
                            int dataType = colDataTypeMap.get(colName).intValue();
                            // 12 is java.sql.Types.VARCHAR, which is read as text. Every other
                            // type is read as a long, and an SQL NULL is stored as "".
                            if (dataType == 12) {
                                value = rs.getString(colName);
                            } else {
                                long val = rs.getLong(colName);
                                if (!rs.wasNull())
                                    value = new StringBuilder().append(val).toString();
                            }
                            parentValueMap.put(colName, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        finally {
            if (rs!=null)
                try {
                    rs.close();
                } catch (Exception ignore) {}
            if (st!=null)
                try {
                    st.close();
                } catch (Exception ignore) {}
        }
        logger.log(Level.INFO, "Exit");
        return parentValueMap;
    }

	private HashMap<String, String> setParentLRValues(ParentValueInfo pvi,Connection conn, Long repoId, PreparedStatement st, ArrayList<String> snapshotCols) throws Exception {
		// Builds a map from each parent join column fname to the value for this record. The parent
		// auto sequence column takes the auto sequence number. Primary key columns take the key
		// values already read from B_SYNC_IN_RESULT. Snapshot columns take values read through st,
		// whose single parameter is the parent ITEM_ID. Key positions above 5 are not mapped.
		int pknum = 0;
		ResultSet rs = null;
		HashMap<String, String> parentValueMap=new HashMap<String, String>();
		logger.log(Level.INFO, "Enter");

		try {
			if (pvi != null && pvi.getLRJoinColFnames() != null){
				Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
		    	while (iter.hasNext()){
		    		String childJoinFname = iter.next();
		    		String parentJoinFname = pvi.getLRJoinColFnames().get(childJoinFname);
	   				// A null auto sequence fname never matches, so the column then falls through
	   				// to the primary key check.
	   				if (parentJoinFname.equals(pvi.getParentAutoSeqFname())){
	   					parentValueMap.put(parentJoinFname, pvi.getParentAutoSeqNum());  					
	   				}
	   				//If it is a primary key column, then just get the value from the B_SYNC_IN_RESULT table
	   				else if ((pknum = isAPriKeyPosition(parentJoinFname)) > 0){ 
		   				   if (pknum == 1){	
		   					   parentValueMap.put(parentJoinFname, pvi.getKeyValue1()); 
		   				   }
		   				   else if (pknum == 2){	
		   					    parentValueMap.put(parentJoinFname, pvi.getKeyValue2()); 
		   				   }
		   				   else if (pknum == 3){	
		   					    parentValueMap.put(parentJoinFname, pvi.getKeyValue3()); 
		   				   }
		    				else if (pknum == 4){	
		    					parentValueMap.put(parentJoinFname, pvi.getKeyValue4()); 
		    				}
		    				else if (pknum == 5){	
		   					    parentValueMap.put(parentJoinFname, pvi.getKeyValue5()); 
		   				    }    					
	    				}
				}	
		    	
		    	// st is null when every join column is served by the auto sequence number or a
		    	// primary key, so no snapshot read is needed.
		    	if (st != null){
		    		HashMap<String,Long> colDataTypeMap = new HashMap<String,Long>(); 
	   				st.setLong(1, pvi.getParentItemId());
	    			rs = st.executeQuery();
	    			ResultSetMetaData rsmd = rs.getMetaData();

	    			// Types are looked up by position, so snapshotCols must be in the same order
	    			// as the SELECT list st was prepared from.
	    			for (int i=0; i<snapshotCols.size(); i++){
	       				int dataType = rsmd.getColumnType(i + 1);//JDBC columns are 1-based
	       				colDataTypeMap.put(snapshotCols.get(i), new Long(dataType));
	       			}	      			
		    		// If several snapshot rows come back, the last row's values are the ones kept.
		    		while (rs.next()) {
		    			Iterator<String> iter2 = snapshotCols.iterator();
			    		while (iter2.hasNext()){
			    			String colName = iter2.next();
			    			String value = "";
		    				int dataType = (colDataTypeMap.get(colName)).intValue();
		    				// Only VARCHAR is read as text and may stay null. Every other type,
		    				// CHAR included, goes through getLong, and an SQL NULL leaves "".
		    				if (dataType == Types.VARCHAR){
			    				value = rs.getString(colName);
		    				}
		    				else{
		    					long val = rs.getLong(colName);
		    					if (!rs.wasNull()){
		    						value = val + "";
		    					}

		    				}
			   				parentValueMap.put(colName, value);		    					
			    		}	    			
		    		}
		    	}
			} 
		}
		catch (Exception e) { //do nothing return the values gathered so far
		}
		finally{ 
			try{if (rs != null) rs.close();} catch(Exception e){}
		}
		logger.log(Level.INFO, "Exit");
		return parentValueMap;
	}	

  	/**
  	 * Returns null when icd is null or the node has no link relationship to parent ICD map. The
  	 * query clauses built from it then apply no ICD filter.
  	 */
  	private Long getParentIcdId(Long linkRelId, BimportConfigDetail icd) throws Exception {
  		Long retVal = null;
			if ((icd != null)){
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(syncInHistoryVO.getBjob().getJobId());
				ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
				HashMap<Long, Long> lrpIcdMap = thisNode.getLinkRelParentIcdMap();
				if (lrpIcdMap != null){
					retVal = lrpIcdMap.get(linkRelId);
				}
			}
			return retVal;
		}

		/**
		 * Example: prefix "tableB." with id 42 gives " and tableB.ICD_ID = 42". A null id gives
		 * "", which leaves the query unfiltered by ICD.
		 */
		private static String addParentIcdIdClause(String prefix, Long parentIcdId) throws Exception {
			String retValue = "";
			if (parentIcdId != null){
				retValue = " and " + prefix + "ICD_ID" + " = " + parentIcdId.intValue();
			}
			return retValue;
		}

//		outer hash key is the link relationship id; inner hash key is the line num of the child, the value contains the pri key vals of the parent
		private HashMap<Long, HashMap<Long,ParentValueInfo>> setUpParentPriKeyMap(Connection conn, BimportConfigDetail icd, ArrayList<Long> itemIdList, Session session, Long jobId, boolean forAutoGenAttr) throws Exception{	
			// Returns, per link relationship id, the parent key info for each child line number.
			// itemIdList must be non-empty and ascending. Only its first and last entries are
			// used, as an inclusive range.
			String updTableName = updatesTableName;
			HashMap<Long, HashMap<Long,ParentValueInfo>> retMap = new HashMap<Long, HashMap<Long, CatalogSyncInEngine.ParentValueInfo>>();
			PreparedStatement st = null;
			ResultSet rs = null;
			try{
 				logger.log(Level.INFO, "Enter");
				BlinkRelationship lr=null;
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(syncInHistoryVO.getBjob().getJobId());
				ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
				ArrayList<BlinkRelationship> lrList = iUtil.getParentLinkRelList(icd, session, forAutoGenAttr, bsession, syncInHistoryVO.getBjob().getJobId());
				if (lrList != null){
					Iterator <BlinkRelationship> iter = lrList.iterator();
					while (iter.hasNext()){
						lr = iter.next();
						Long parentIcdId = getParentIcdId(lr.getLinkRelationshipId(), icd);
						Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
						String parentAutoSeqFname = findAFormatAttr(parentRepoId, bsession);
						HashMap<String, String> LRJoinColFnames = iUtil.setupLRJoinColFnamesMap(thisNode, parentRepoId);
						HashMap<Long, ParentValueInfo> parentPriKeyValueMap = new HashMap<Long, ParentValueInfo>();
						if (parentRepoId != null){	
							String parentRepoName = lr.getBmasterRepository().getName();
							//build the SQL query to retrieve the parent records from the 
							//B_SYNC_IN_RESULT table, joined with the updates table
							final String priKeyActionStr = env.getConfig("sync.in.result.pkey.text","PriKeys");
							final String insertActionStr = env.getConfig("sync.in.result.insert.text","INSERT");
							final String updateActionStr = env.getConfig("sync.in.result.update.text","UPDATE");
							int num = 1;
							// Example: [101, 102, 150] selects 101..150, including numbers in
							// between that are not in the list.
							Long minLineNum = itemIdList.get(0);
							Long maxLineNum = itemIdList.get(itemIdList.size()-1);

							StringBuffer sql = new StringBuffer();
							sql.append("SELECT tableB.LINE_NUM, ");		
							sql.append("tableB.PK_COL_1,");	
							sql.append("tableB.PK_COL_2,");	
							sql.append("tableB.PK_COL_3,");	
							sql.append("tableB.PK_COL_4,");	
							sql.append("tableB.PK_COL_5,");
							sql.append("tableA.TAX_NODE,");		
							sql.append("tableC.ITEM_ID,");	
							sql.append("tableC.ITEM_AUTO_SEQUENCE_NUM");	

							// tableB holds the child's parent key rows. tableC supplies the
							// inserted or updated parent row with matching keys, for ITEM_ID and
							// the auto sequence number. tableA adds TAX_NODE for the same line
							// when present.
							sql.append(" from B_SYNC_IN_RESULT tableB LEFT OUTER JOIN ");
							sql.append("(select LINE_NUM, TAX_NODE,");	
							sql.append("ITEM_ID,ITEM_AUTO_SEQUENCE_NUM, JOB_ID");	
							sql.append(" from B_SYNC_IN_RESULT where ");
 							sql.append("JOB_ID = ? and REPOSITORY_NAME = ? ");
 							sql.append(addParentIcdIdClause("", parentIcdId) + " and (");
							sql.append("ACTION IN (?,?))");			
							sql.append(" ) tableA ON tableB.LINE_NUM = tableA.LINE_NUM"); 
							sql.append(" AND tableA.JOB_ID = tableB.JOB_ID");
							sql.append(" INNER JOIN B_SYNC_IN_RESULT tableC ON tableC." );
							sql.append("JOB_ID = tableB.JOB_ID");
							sql.append(" AND tableC.ACTION IN (?, ?)");
							sql.append(" AND tableC.REPOSITORY_NAME");
							sql.append(" = ? ");
							sql.append(constructMatchingPkStr("PK_COL_1"));
							sql.append(constructMatchingPkStr("PK_COL_2"));
							sql.append(constructMatchingPkStr("PK_COL_3"));
							sql.append(constructMatchingPkStr("PK_COL_4"));
							sql.append(constructMatchingPkStr("PK_COL_5"));

							// The updates table maps line numbers to item ids. That mapping is
							// what the min/max range filters on.
							sql.append(" LEFT JOIN " + updTableName +" ud on ud.id=tableB.LINE_NUM");					

							sql.append(" WHERE tableB.JOB_ID = ? ");
							sql.append(" and tableB.REPOSITORY_NAME = ? ");
							sql.append(" and tableB.ACTION = ? ");
							sql.append(addParentIcdIdClause("tableB.", parentIcdId));
							sql.append(" and ud.item_id >= ? and ud.item_id <= ?");

							logger.log(Level.FINER," SQL: "+sql);
							String sqlStr = sql.toString();
							st = conn.prepareStatement(sqlStr);
							// The twelve bindings follow the placeholders in the order they
							// appear. The primary key matching clauses therefore add no
							// placeholders of their own.
							st.setInt(num++,jobId.intValue());
							st.setString(num++,parentRepoName);	
							st.setString(num++, insertActionStr);
							st.setString(num++, updateActionStr);
							st.setString(num++, insertActionStr);
							st.setString(num++, updateActionStr);
							st.setString(num++,parentRepoName);	
							st.setInt(num++,jobId.intValue());
							st.setString(num++,parentRepoName);	
							st.setString(num++, priKeyActionStr);
							st.setInt(num++,minLineNum.intValue());
							st.setInt(num++,maxLineNum.intValue());

							rs = st.executeQuery();
							while(rs.next()){    
								long lineNum = rs.getLong(1);
								String pkValue1 = rs.getString(2);	
								String pkValue2 = rs.getString(3);	
								String pkValue3 = rs.getString(4);	
								String pkValue4 = rs.getString(5);	
								String pkValue5 = rs.getString(6);	
								String taxNodeValue = rs.getString(7);	
								long pId = rs.getLong(8);
								String sNum = rs.getString(9);
								ParentValueInfo pvi = new ParentValueInfo(parentRepoId, lr.getLinkRelationshipId(), pkValue1, pkValue2, pkValue3, pkValue4, pkValue5,taxNodeValue, new Long(pId),sNum);
								pvi.setLRJoinColFnames(LRJoinColFnames);
								pvi.setParentAutoSeqFname(parentAutoSeqFname);
								pvi.setLRParentValues(setParentLRValues(pvi, conn,parentRepoId));
								// One entry per child line. A later row for the same line replaces
								// the earlier one.
								parentPriKeyValueMap.put(new Long(lineNum), pvi);
							}
							// Link relationships whose parent repository id is null get no entry
							// at all.
							retMap.put(lr.getLinkRelationshipId(), parentPriKeyValueMap);
						}
					}
				}
			}

			catch (Exception e){ 
				throw e;
			}
			finally{
				if (rs != null){ try { rs.close(); }catch(Exception e) {}	}
				if (st != null){ try { st.close(); }catch(Exception e) {}	}
			}
			return retMap;
		}		

		/**
		 * Builds, per link relationship, SQL text that is stored and bound later. Its seven
		 * placeholders are bound in order: job id, repository name, ICD id, two action texts, min
		 * and max item id. tableName must have a column named parentId followed by the link
		 * relationship id, e.g. parentId17.
		 */
		private HashMap<Long, String> initXmlPviStmtMap(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap, Session session, Bsession bsession, Long jobId, String tableName) throws Exception {
			HashMap<Long, String> retMap = new HashMap<Long, String>();
			BlinkRelationship lr=null;
 
        	ArrayList<BlinkRelationship> lrList = iUtil.getParentLinkRelList(icd, session, true, bsession, jobId);
        	if (lrList != null){
        		Iterator <BlinkRelationship> iter = lrList.iterator();
        		while (iter.hasNext()){
        			lr = iter.next();
					Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
					if (parentRepoId != null){				
						StringBuffer sql = new StringBuffer();
						sql.append("SELECT LINE_NUM, ");//LINE_NUM is used as the PK for HashMaps
						sql.append("PK_COL_1,");	
						sql.append("PK_COL_2,");	
						sql.append("PK_COL_3,");	
						sql.append("PK_COL_4,");	
						sql.append("PK_COL_5,");
						sql.append("TAX_NODE,");	
						sql.append("ITEM_ID,");	
						sql.append("ITEM_AUTO_SEQUENCE_NUM");	
						sql.append(" from B_SYNC_IN_RESULT WHERE " );
						sql.append("JOB_ID = ? and " );
						sql.append("REPOSITORY_NAME = ? " + " and ");
						sql.append("ICD_ID = ?  and ");
						sql.append("ACTION in (?,?) ");
						sql.append("  and LINE_NUM"); 
						sql.append(" in (select parentId"+ lr.getLinkRelationshipId().longValue() + " from "+ tableName + " where ");
						sql.append("ITEM_ID >= ? and ");
						sql.append("ITEM_ID <= ?) ");
						logger.log(Level.FINER," SQL: "+sql);
						String sqlStr = sql.toString();
						retMap.put(lr.getLinkRelationshipId(), sqlStr);
					}
				}
			}	
			return retMap;
		}

	   /**
	    * Scans the nodes and stops at the first one whose ICD id equals parentIcdId. Returns null
	    * when the map is empty or nothing matches. parentIcdId must be non-null whenever the map
	    * has entries.
	    */
	   private Long findParentRepoId(HashMap<Long, ICDNodeObj> icdOrderMap, Long parentIcdId) throws Exception {
	    	Long retValue = null;
	    	if ((icdOrderMap != null) && (icdOrderMap.size() > 0)){
	    		boolean found = false;
	    		Iterator<Long> iter = icdOrderMap.keySet().iterator();
	    		while (iter.hasNext() && !found){
	    			Long key = iter.next();
	    			ICDNodeObj thisNode = icdOrderMap.get(key);
	    			Long thisNodeIcdId = thisNode.getIcd().getImportConfigDetailId();
	    			if (thisNodeIcdId.longValue() == parentIcdId.longValue()){
	    				found = true;
	    				Long thisNodeRepoId = thisNode.getIcd().getBmasterRepository().getMasterRepositoryId();
	    				retValue = thisNodeRepoId;
	    			}	    			
	    		}
	    	}
	    	return retValue;
	    }

		//Note: this retMap is a hash map of lrIds, then a map of parentValueInfos keyed by lineNum
		private HashMap<Long, HashMap<Long,ParentValueInfo>> setUpXMLParentPriKeyMap(Connection conn, BimportConfigDetail icd, ArrayList<Long> itemIdList, Session session, Long jobId, boolean forAutoGenAttr, ImportOptionsObj importOpts) throws Exception{	
			HashMap<Long, HashMap<Long,ParentValueInfo>> retMap = new HashMap<Long, HashMap<Long, CatalogSyncInEngine.ParentValueInfo>>();
			PreparedStatement st = null;
			PreparedStatement parentSt = null;
			ResultSet rs = null;
			try{
				logger.log(Level.INFO, "Enter");
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);    	
				ICDNodeObj thisNode = SyncInJobSetting.getInstance().getThisNode(jobId);  
				ArrayList<Long> lrIdList = SyncInJobSetting.getInstance().getLrIdList(jobId);
				HashMap<Long, String> pviMap = SyncInJobSetting.getInstance().getPviStmtMap(jobId);
				HashMap<Long, HashMap<String, String>> lrJoinColFnamesMap = SyncInJobSetting.getInstance().getLRJoinColFnamesMap(jobId);
				if (lrIdList != null && importOpts.getFindParentValues()){
					Iterator <Long> iter = lrIdList.iterator();
					while (iter.hasNext()){
						Long lrId = iter.next();
		   				Long parentIcdId = thisNode.getLinkRelParentIcdMap().get(lrId);
						Long parentRepoId = findParentRepoId(icdOrderMap, parentIcdId);
						String parentAutoSeqFname = thisNode.getParentAutoGenFnameMap().get(lrId);
						String parentRepoName = thisNode.getParentRepoNameMap().get(lrId);
				        HashMap<String, String> LRJoinColFnames = lrJoinColFnamesMap.get(lrId);
						HashMap<Long, ParentValueInfo> parentPriKeyValueMap = new HashMap<Long, ParentValueInfo>();

						if (parentRepoId == null){
							logger.log(Level.SEVERE, " !! parentRepoId is null for itemIdList: "+StringUtils.convertListToString(itemIdList));
						}
						if (LRJoinColFnames == null || LRJoinColFnames.size()== 0){
							logger.log(Level.SEVERE, " !! LRJoinColFnames is null for itemIdList: "+StringUtils.convertListToString(itemIdList));							
						}
						// A missing parent repository or missing SQL text is logged and that link
						// relationship is skipped. Empty join columns are logged but the lookup
						// still runs.
						if (parentRepoId != null ){
							ArrayList<String> snapshotCols = new ArrayList<String>();
							if (LRJoinColFnames != null  && LRJoinColFnames.size() > 0 ){
								Iterator<String> iter2 = LRJoinColFnames.keySet().iterator();
								while (iter2.hasNext()){
									String childJoinFname = iter2.next();
									String parentJoinFname = LRJoinColFnames.get(childJoinFname);	
//							  			If it is a primary key column, then just get the value from the B_SYNC_IN_RESULT table
									int pknum = isAPriKeyPosition(parentJoinFname);
									// Only join columns that are neither the auto sequence column
									// nor a primary key need the snapshot table.
									if (!parentJoinFname.equals(parentAutoSeqFname)){
										if (pknum == 0){
											snapshotCols.add(parentJoinFname);
										}
									}
								}
								if (snapshotCols != null && snapshotCols.size() > 0){
									String sql = "SELECT " + snapshotCols.get(0);
									for (int i = 1; i < snapshotCols.size(); i++){
										sql += ", " + snapshotCols.get(i);
									}
									// Example: parent repository 12 reads from B_SNAPSHOT_12.
									// Columns are selected in snapshotCols order, which
									// setParentLRValues relies on.
									sql += " FROM " + "B_SNAPSHOT_" + parentRepoId + " WHERE ITEM_ID = ?";
									parentSt = conn.prepareStatement(sql);
								}	
							}
							String sqlStr = pviMap.get(lrId);
							if (sqlStr == null){
								logger.log(Level.SEVERE, " !! sqlStr is null for itemIdList: "+StringUtils.convertListToString(itemIdList));
							}
							if (sqlStr != null){
//							run the prepared query against the B_SYNC_IN_RESULT table
								final String insertActionStr = env.getConfig("sync.in.result.insert.text", "INSERT");	
								final String updateActionStr = env.getConfig("sync.in.result.update.text", "UPDATE");	
								// As above, the first and last entries bound an inclusive range,
								// so itemIdList must be non-empty and ascending.
								Long minLineNum = itemIdList.get(0);
								Long maxLineNum = itemIdList.get(itemIdList.size()-1);
								logger.log(Level.FINER," SQL: "+sqlStr);
								int num = 1; 
								st = conn.prepareStatement(sqlStr);
								st.setLong(num++,jobId);
								st.setString(num++,parentRepoName);		
								st.setLong(num++,parentIcdId);		
								st.setString(num++, insertActionStr);
								st.setString(num++, updateActionStr);
								st.setLong(num++,minLineNum);
								st.setLong(num++,maxLineNum);								
								rs = st.executeQuery();

								int numResults = 0;
								while(rs.next()){    
									numResults++;
									long lineNum = rs.getLong(1);
									String pkValue1 = rs.getString(2);	
									String pkValue2 = rs.getString(3);	
									String pkValue3 = rs.getString(4);	
									String pkValue4 = rs.getString(5);	
									String pkValue5 = rs.getString(6);	
									String taxNodeValue = rs.getString(7);	
									long pId = rs.getLong(8);
									String sNum = rs.getString(9);
										ParentValueInfo pvi = new ParentValueInfo(parentRepoId, lrId, pkValue1, pkValue2, pkValue3, pkValue4, pkValue5, taxNodeValue, new Long(pId),sNum);
										pvi.setLRJoinColFnames(LRJoinColFnames);
										pvi.setParentAutoSeqFname(parentAutoSeqFname);
										pvi.setLRParentValues(setParentLRValues(pvi, conn,parentRepoId, parentSt, snapshotCols));
										parentPriKeyValueMap.put(new Long(lineNum), pvi);
								}
								// An entry is stored even when no rows matched. That case is also
								// logged.
								retMap.put(lrId, parentPriKeyValueMap);
								if (numResults == 0){
									logger.log(Level.SEVERE, " !! numResults = 0 for itemIdList: "+StringUtils.convertListToString(itemIdList));
								}
							}
						}
					}
				}
			}
			catch (Exception e){ 
				throw e;
			}
			finally{
				if (rs != null){ try { rs.close(); } catch (Exception e) {}	}
				if (st != null){ try { st.close(); }catch(Exception e) {}	}
				if (parentSt != null){ try { parentSt.close(); } catch (Exception e) {}}
			}
			return retMap;
		}

		/**
		 * Returns the child attribute joined to a parent attribute whose special function
		 * indicator is 6. Returns the last such match if there are several, and null if none.
		 */
		private BformatAttr syncInConfigGetExtendedIDAttr(BlinkRelationship lr,Session session)
		throws Exception {
			BformatAttr fa = null;
			
			List<BlinkJoinCondition> joinCondList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);    	
			HashSet<BlinkJoinCondition> joinSet = new HashSet<BlinkJoinCondition>();
			joinSet.addAll(joinCondList);
			// Replaces the link relationship's join conditions with the list just loaded.
			lr.setBlinkJoinConditions(joinSet);
			if (joinCondList != null) {
				long specialFuncIndValue = 6;
				Iterator<BlinkJoinCondition> iter = joinCondList.iterator();
				while (iter.hasNext()) {
					BlinkJoinCondition ljc = iter.next();
					BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
					if (parentAttr != null) {
						if ((parentAttr.getSpecialFunctionInd() != null)
								&& (parentAttr.getSpecialFunctionInd().intValue() == specialFuncIndValue)) {
							
							fa = ljc.getBformatAttrByChildFormatAttrId();
								
						}
					}
				}
				return fa;
			} else {
				return fa;
			}
		}	

    /**
     * Gets the name of the attribute where the extended attributes start
     */
    private static String getExtStartAttrName(
            BimportConfigDetail icd,
            HashMap<String, String> attrNamesMap
    ) throws Exception {
        String extStartAttrName = icd.getExtendedAttrStartColName();
        if (icd.getExtendedImportTypeCode() != null) {
            // Type codes "1" and "2" use the configured start column name as it is. Any other
            // non-null code resolves it through the column-to-attribute map.
            if ("1".equals(icd.getExtendedImportTypeCode()) ||
                "2".equals(icd.getExtendedImportTypeCode())
            ) {
                extStartAttrName = icd.getExtendedAttrStartColName();
            } else {
                boolean found = false;
                // HashMap key order is unspecified. If several columns map to the same attribute
                // name, which one matches first is not fixed. When no column matches, the
                // configured start name is returned unchanged.
                for(
                        Iterator<String> iter = attrNamesMap.keySet().iterator();
                        iter.hasNext() && !found;
                ) {
                    String pltColName = iter.next();
                    String attrName = attrNamesMap.get(pltColName);
                    if (attrName.equals(extStartAttrName)) {
                        found = true;
                        if (pltColName.indexOf("_EXT_") > 0) {
                            int lastUnderscorePosition = pltColName.lastIndexOf("_");
                            String colNumStr = pltColName.substring(lastUnderscorePosition + 1);
                            int extendedAttrStartColNum = new Long(colNumStr).intValue();
                            // For a name containing "_EXT_" past its first character, the number
                            // after the last underscore is parsed. The lookup key is then rebuilt
                            // from the text before that underscore followed by the parsed number.
                            // A non-numeric suffix throws NumberFormatException.
                            String newPltKey = pltColName.substring(0, lastUnderscorePosition)
                                                 + extendedAttrStartColNum;
                            extStartAttrName = attrNamesMap.get(newPltKey);
                        } else {
                            // When the matching column is not an extended column, the first
                            // extended column of this import order is used. For example, import
                            // order 2 gives the key "R2_EXT_1".
                            extStartAttrName = attrNamesMap.get(
                                    "R" + icd.getImportOrderNum() + "_EXT_1");
                        }
                    }
                }
            }
        }
        return extStartAttrName;
    }

    /**
     * Reads the staged rows of one batch and splits each row into its groups of extended
     * attributes. For every row, items left on another taxonomy node are cleared, then each group
     * is inserted or updated and committed. The resulting counts are recorded in the sync-in
     * history.
     */
    private void doExtendedAttrBatch(String retrieval,
                                                  Long batchId,
                                                  long batchStartTime,
                                                  Long jobId,
                                                  MasterRepositoryObject mro,
                                                  String taxNodeValue,
                                                  BlinkRelationship lr,
                                                  boolean performDuplicateCheckIfNullPk,
                                                  String itemWhere,
                                                  List<BitemSecurity> itemSecurityList,
                                                  boolean carryForward,
                                                  Date effectiveDate,
                                                  boolean allowEventHandler,
                                                  int savedSetOnlyInd,
                                                  int performPKColUpdateInd,
                                                  int performSequenceGenInd,
                                                  Bjob thisJob,
                                                  Long savedSetId,
                                                  PrintWriter errorFileWriter,
                                                  HashMap<Long, String> priKeyNames,
                                                  ArrayList<Long> itemIdList,
                                                  Connection conn,
                                                  Bsession bsession,
                                                  Session session) throws Exception {
        PreparedStatement prepSt = null;
        HashMap<String, String> priKeyValues = new HashMap<String, String>();
        boolean nullCheckKeys = false;
        HashMap<String , HashMap<String, String>> nonPriKeyValues = new HashMap<String , HashMap<String, String>>();
        // The abort flag is reset at entry, so an abort from an earlier batch does not stop this
        // one. It is checked once per row, and rows committed before an abort stay committed.
        this.abortFlag = false;
        ResultSet rs = null;
        logger.log(Level.INFO, "Enter retrieval qry=" + retrieval);

        try {
            int pltIdNum = 0;
            int numRowsDone = 0;
            int numInserts = 0;
            int numUpdates = 0;
            int numDeletes = 0;

            // The commit size comes from "sync.in.batch.commit.count", with 25 as the default.
            int batchCommitSize = getIntValue(
                    env.getConfig("sync.in.batch.commit.count", "25"),
                    25
            );

            int batchCommitCount = 0;
            Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(thisJob.getJobId());
            getImportConfigOrderNum(thisJob.getJobId(), icdId);
            // Rows are processed in item_id order, in place of the retrieval query's own ORDER BY.
            retrieval = retrieval.replace(" order by id", " order by item_id");
            prepSt = conn.prepareStatement(retrieval);
            rs = prepSt.executeQuery();
            pltIdNum = getStartingPltNum(itemIdList);

            Long icdId2 = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
            BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
            String attrNameCol =
                composeSpecialColFName(mro, 13L);
            String attrValueCol =
                composeSpecialColFName(mro, 14L);

            HashMap<String, String> attrNamesMap = SyncInJobSetting.getInstance().getAttrNamesMap(jobId);
            HashMap<Long, String> itemStateCols = SyncInJobSetting.getInstance().getItemStateCols(jobId);
            String autoSeqColName = getAutoGenColName(jobId, mro.getMasterRepository().getRepositoryId());
            BimportConfigDetail icd = syncInConfigGetSpecifiedDetail(ic, icdId2);
            HashMap<Long, String> configDefaultValuesMap =
                SyncInJobSetting.getInstance().getConfigDefaultValuesMap(jobId);
            ImportOptionsObj importOpts =
                    SyncInJobSetting.getInstance().getImportOptions(thisJob.getJobId());

            AutoGtinData autoGtinData = new AutoGtinData(
                    mro.getMasterRepository().getBprofile().getFormatTypeCode(),
                    mro.getMasterRepository().getRepositoryId().intValue(),
                    null, session, this.bsession);

            int autoGtinInd = autoGtinData.getAutoGtinInd();
            String pkgInd = autoGtinData.getPkgInd();
            String gtinPrefix = autoGtinData.getGtinPrefix();
            int tpId = autoGtinData.getTradingPartnerId();
            int csId = autoGtinData.getCodeSetId();
            boolean isUccnetProfile = autoGtinData.getIsUccnetProfile();

            String extStartAttrName = getExtStartAttrName(icd, attrNamesMap);

            // Find the column number of the first extended attribute
            boolean done = false;
            int extendedAttrStartColNum = 1;
            // The start column number is the suffix after the last underscore of the matching
            // column key. For example, "R1_EXT_5" gives 5. It stays 1 when no column maps to the
            // start attribute name.
            for(Iterator<String> iter = attrNamesMap.keySet().iterator(); iter.hasNext() && !done;) {
                String pltColName = iter.next();
                String attrName = attrNamesMap.get(pltColName);
                if (attrName.equals(extStartAttrName)) {
                    done = true;
                    int lastUnderscorePosition = pltColName.lastIndexOf("_");
                    String colNumStr = pltColName.substring(lastUnderscorePosition + 1);
                    extendedAttrStartColNum = new Long(colNumStr).intValue();
                }
            }

            HashMap<Long, HashMap<Long, ParentValueInfo>> parentPriKeyValueMap =
                  setUpParentPriKeyMap(conn, icd, itemIdList, session, jobId, false);

            BformatAttr taxNameFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro,
                3L);
            BformatAttr thisTaxNodeFa =
                    repositoryDataFacade.findSpecialFunctionFmtAttr(mro,
                        2L);

            String thisTaxNodeColName = "";
            String taxNameColName = "";
            String taxNameValue = "";
            if (taxNameFa != null) {
                taxNameColName = "F_" + taxNameFa.getFormatAttrId();
            }
            if (thisTaxNodeFa != null) {
                thisTaxNodeColName = "F_" + thisTaxNodeFa.getFormatAttrId();
            }

            HashMap<Long, String> totalPriKeyNames =
                  setUpPriKeyCols(
                      mro.getMasterRepository().getMasterRepositoryId(), conn);

            BformatAttr idFa = syncInConfigGetExtendedIDAttr(lr, session);
            // Without an ID attribute on the parent repository, the batch fails before any staged
            // row is processed.
            if (idFa == null) {
                String str =
                        "No attribute has been defined as the ID"
                        + " attribute for parent repository: " +
                        lr.getBmasterRepository().getName();
                logger.log(Level.SEVERE, str);
                Object[] vargs = {
                    str,
                };
                throw new CatalogException(
                        "catalog.syncIn",
                        "catalog.error.syncIn",
                        vargs,
                        bsession
                );
            }
            String idColName = "F_" + idFa.getFormatAttrId();

            ArrayList<String> extAttrList = null;
            MasterDetailObject mdo = repositoryFacade.getMasterDetail(
                    icd.getBmasterRepository().getMasterRepositoryId(), bsession);
            boolean reconstructItemWhere = true;

            long startTime = System.currentTimeMillis();
            while (rs.next() && !abortFlag) {
                pltIdNum = rs.getInt("ID");
                priKeyValues.clear();

                SyncInResultObject siro = syncInConfigSetParentItemInfo(jobId,
                      pltIdNum, parentPriKeyValueMap);
                logger.log(Level.FINE, "after get SyncInResultObject:" +
                        (System.currentTimeMillis() - startTime));

                // taxNodeValue is reassigned for each row, so each call receives the value left by
                // the previous row or by the caller.
                taxNodeValue = syncInConfigGetTaxNodeValue(icd, taxNodeValue, siro);

                String idValue = null;
                // The ID comes straight from the staged row only when there is no parent primary
                // key map. Otherwise it stays null here and is passed to handleValueAlterations
                // along with the parent value.
                if ((parentPriKeyValueMap == null) || parentPriKeyValueMap.size() == 0) {
                    idValue = rs.getString(idColName);

                }
                ArrayList<ParentValueInfo> parentPVIList = new ArrayList<ParentValueInfo>();
                // The parent map is keyed by the link relationship id, then by the staged ID.
                if (parentPriKeyValueMap != null) {
                    HashMap<Long, ParentValueInfo> hmPVI = parentPriKeyValueMap.get(lr.getLinkRelationshipId());
                    ParentValueInfo pvi = hmPVI.get(new Long(pltIdNum));
                    parentPVIList.add(pvi);
                }
                idValue = handleValueAlterations(idValue, idColName, autoSeqColName, jobId,
                        pltIdNum, parentPVIList, conn);

                // Only the ID stored among the key values is escaped for XML special characters.
                priKeyValues.put(idColName, XMLUtils.substituteXmlSpecialChars(idValue));
                logger.log(Level.FINE, "after get handleValueAlterations:" +
                    (System.currentTimeMillis() - startTime));

                nonPriKeyValues = setNonPriKeyValuesExtended(
                    attrNamesMap, rs, icd.getImportOrderNum().intValue(),
                    icd.getExtendedAttrStartColName(),
                    icd.getExtendedAttrEndColName(),
                    attrNameCol,
                    attrValueCol,
                    taxNodeValue,
                    mro,
                    lr,
                    thisTaxNodeColName,
                    taxNameColName,
                    taxNameValue,
                    extendedAttrStartColNum,
                    extAttrList,
                    icd.getExtendedImportTypeCode(),
                    bsession,
                    session
                );
                logger.log(Level.FINE, "after get setNonPriKeyValuesExtended:" +
                    (System.currentTimeMillis() - startTime));

                ArrayList<String> nonPriKeyNames = setNonPriKeyNames(nonPriKeyValues);

                boolean allNullPkValues = false;
                // Rows that yield no extended values are neither cleared nor processed. They also
                // do not advance numRowsDone, so the row number passed to syncInConfigProcessRow
                // counts only rows that had values.
                if ((nonPriKeyValues != null) && (nonPriKeyValues.size() > 0)) {
                    syncInConfigClearPreviousTaxNodeExtended(taxNodeValue,
                            thisTaxNodeFa, idFa, priKeyValues, conn, mdo.getMasterRepository());
                    for (Iterator<String> iter = nonPriKeyValues.keySet().iterator(); iter.hasNext();) {
                        String key = iter.next();
                        HashMap<String , String> theseNonPriKeyValues = nonPriKeyValues.get(key);
                        resetPriKeyAndNonPriKeyMaps(totalPriKeyNames, priKeyNames, priKeyValues,
                                nonPriKeyNames, theseNonPriKeyValues);

                        // The WHERE clause is built only once per batch, from the key names of the
                        // first group processed. Every later group and row reuses it, so all
                        // groups are assumed to share the same primary key names. nullCheckKeys is
                        // always false here.
                        if (reconstructItemWhere) {
                            itemWhere = constructItemPKeyWhere(priKeyNames, nullCheckKeys);
                            reconstructItemWhere = false;
                        }

                        for (Iterator<String> dIter = priKeyValues.keySet().iterator(); dIter.hasNext();) {
                            String k = dIter.next();
                            String v = priKeyValues.get(k);
                            logger.log(Level.INFO, "  Extended PriKey: " + k + " [" + v + "]");
                        }

                        for (Iterator<String> dIter = theseNonPriKeyValues.keySet().iterator(); dIter.hasNext();) {
                            String k = dIter.next();
                            String v = theseNonPriKeyValues.get(k);
                            logger.log(Level.INFO, "     NonPriKey: " + k + " [" + v + "]");
                        }
                        logger.log(Level.FINE, "after get debug logging:" +
                            (System.currentTimeMillis() - startTime));
                        HashMap<Long, Boolean> createOnlyMap = importOpts.getShouldCreateOnly();
                        Boolean createOnly = createOnlyMap.get(mdo.getMasterRepository().getMasterRepositoryId());
                        // allNullPkValues is never set to true in this method.
                        InsertOrUpdateCount iouc =
                                syncInConfigProcessRow(mdo, priKeyNames,
                                        priKeyValues,
                                        theseNonPriKeyValues,
                                        icd,
                                        allNullPkValues,
                                        performDuplicateCheckIfNullPk,
                                        itemWhere,
                                        conn,
                                        nonPriKeyNames,
                                        itemSecurityList,
                                        carryForward,
                                        effectiveDate,
                                        allowEventHandler,
                                        savedSetOnlyInd,
                                        performPKColUpdateInd,
                                        performSequenceGenInd,
                                        thisJob,
                                        savedSetId,
                                        session,
                                        logFileWriter,
                                        errorFileWriter,
                                        (numRowsDone + 1), autoSeqColName, itemStateCols, configDefaultValuesMap, siro, createOnly,
                                        autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile
                                );
                        numInserts = numInserts + iouc.getInsertCount();
                        numUpdates = numUpdates + iouc.getUpdateCount();
                        logger.log(Level.FINE, "after get processRow:" +
                            (System.currentTimeMillis() - startTime));
                        if (iouc != null) {
                            batchCommitCount += iouc.getInsertCount() + iouc.getUpdateCount();
                        }
                        // Changes are committed after every group and again after every row,
                        // whatever this counter reaches. The threshold only adds commits on top of
                        // those.
                        if (batchCommitCount >= batchCommitSize) {
                            batchCommitCount = 0;
                            conn.commit();
                        }
                        conn.commit();
                    }
                    conn.commit();
                    numRowsDone++;
                    pltIdNum++;
                }
            }

            logger.log(Level.INFO, "\tupdate batch status counts batchId = " + batchId);
            logger.log(Level.INFO, MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(),
                    String.valueOf(batchId),
                    String.valueOf(System.currentTimeMillis() - batchStartTime)
            ));
            writeLog(MessageHelper.formatMessage(
                    env.getMessageByLocale("catalog.batch.processed", bsession),
                    Calendar.getInstance().getTime(),
                    String.valueOf(batchId),
                    String.valueOf(System.currentTimeMillis() - batchStartTime)
            ));
            flushLog();
            // The total passed is inserts plus updates. Deletes are always 0, because this method
            // never counts any.
            SyncInJobSetting.getInstance()
                    .updateSyncInHistoryCount(
                             thisJob.getJobId(),
                             (numInserts + numUpdates),
                             numInserts,
                             numUpdates,
                             0,
                             numDeletes,
                             0
                    );
            updateSyncInHistoryStatus(session);
            logger.log(Level.INFO, "Exit batchId=" + batchId + "; retrieval qry=" + retrieval);
            logger.log(Level.INFO, "Exit");
        } catch (Exception ex) {
            // Failures are logged with the query and rethrown. Rows already committed are not
            // rolled back here.
            writeLog("Exception during StoreItem: " + ex.getMessage() + "; retrieval qry=" + retrieval);
            throw ex;
        } finally {
            // Close errors are ignored so that they cannot replace an exception already in flight.
            try {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception ignore) {
                    }
                }
                if (prepSt != null) {
                    try {
                        prepSt.close();
                    } catch (Exception ignore) {
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = {

                };
                throw new CatalogException(
                        "catalog.syncIn",
                        "catalog.error.syncIn",
                        vargs, e, bsession
                );
            }
        }
    }

    /**
     * Blanks the taxonomy node value of the items that have the given ID value
     * but a different taxonomy node, in the repository items and in the snapshot table.
     * Each update is retried on database errors.
     */
    private void syncInConfigClearPreviousTaxNodeExtended(String taxNodeValue, BformatAttr taxNodeFa, BformatAttr idFa,
            HashMap<String, String> priKeyValues, Connection conn, BmasterRepository masterRep) throws Exception {
        PreparedStatement st = null;
        logger.log(Level.INFO, "Enter");
        try {
            String idFName = "F_" + idFa.getFormatAttrId();
            String idValue = priKeyValues.get(idFName);
            String taxNodeFName = "F_" + taxNodeFa.getFormatAttrId();
            String snapshotName = "B_SNAPSHOT_" + masterRep.getMasterRepositoryId();
            DBRetryInfo retry = new DBRetryInfo(logger);

            // The XML DML replaces only the first text node of the element. An element with no
            // text node is left as it is.
            String sql = "update B_MASTER_REPOSITORY_ITEM set attr_data.modify('replace value of (/Item/"
                    + taxNodeFName;
            sql += "/text())[1] with \"\"') ";
            // When the taxonomy node attribute is part of the primary key, its PK_COL_n column is
            // blanked too, so it stays in step with the XML value.
            if (taxNodeFa.getPkeySeqNum() != null && taxNodeFa.getPkeySeqNum().intValue() > 0) {
                int pkeyNum = taxNodeFa.getPkeySeqNum().intValue();
                sql += ", PK_COL_" + pkeyNum + " = '' ";
            }
            sql += " where repository_id = " + masterRep.getMasterRepositoryId();
            // Only items that have the same ID value but a different taxonomy node in the snapshot
            // are blanked. The item already on the current node keeps its value. This statement
            // runs before the snapshot update below, so the subquery still reads the snapshot's
            // unchanged node values.
            sql += " and item_id in (select item_id from " + snapshotName + " where " + idFName
                    + " = ? and " + taxNodeFName + " <> ?)";
            // Each attempt prepares a new statement and commits on success. After a failure,
            // DBRetryInfo decides whether another pass follows, and the loop sleeps for its
            // interval before the next pass.
            do {
                retry.clear();
                try {
                    st = conn.prepareStatement(sql);
                    // Integer ID types are parsed as Long and bound as int. A non-numeric value
                    // throws NumberFormatException, and a value outside int range wraps. All other
                    // types are bound as strings.
                    if (!idFa.getDataType().equalsIgnoreCase("BIGINT")
                            && !idFa.getDataType().equalsIgnoreCase("INTEGER")
                            && !idFa.getDataType().equalsIgnoreCase("SMALLINT")) {
                        st.setString(1, idValue);
                    } else {
                        Long idVal = new Long(idValue);
                        st.setInt(1, idVal.intValue());
                    }
                    st.setString(2, taxNodeValue);
                    st.execute();
                    st.close();
                    conn.commit();
                } catch (Exception e) {
                    retry.isRetryNeeded(e, "BmasterRepositoryItem.syncInConfigClearPreviousTaxNodeExtended");
                    if (!retry.isLastRetry()) {
                        logger.info("Database deadlocked, retry syncInConfigClearPreviousTaxNodeExtended");
                        Thread.sleep(retry.getInterval());
                    }
                }
            } while (!retry.isLastRetry());

            sql = "update " + snapshotName + " set " + taxNodeFName + " = '' where  " + idFName
                    + " = ? and " + taxNodeFName + " <> ?";
            do {
                retry.clear();
                try {
                    st = conn.prepareStatement(sql);
                    if (!idFa.getDataType().equalsIgnoreCase("BIGINT")
                            && !idFa.getDataType().equalsIgnoreCase("INTEGER")
                            && !idFa.getDataType().equalsIgnoreCase("SMALLINT")) {
                        st.setString(1, idValue);
                    } else {
                        Long idVal = new Long(idValue);
                        st.setInt(1, idVal.intValue());
                    }
                    st.setString(2, taxNodeValue);
                    st.execute();
                    conn.commit();
                } catch (Exception e) {
                    retry.isRetryNeeded(e, "BmasterRepositoryItem.syncInConfigClearPreviousTaxNodeExtended");
                    if (!retry.isLastRetry()) {
                        logger.info("Database deadlocked, retry syncInConfigClearPreviousTaxNodeExtended");
                        Thread.sleep(retry.getInterval());
                    }
                }
            } while (!retry.isLastRetry());
        } catch (Exception ex) {
            writeLog("Exception during StoreItem: " + ex.getMessage()
                    + "; syncInConfigClearPreviousTaxNodeExtended, taxNodeValue = " + taxNodeValue);
            throw ex;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Inner class to hold return values for this object
     */
    private class InsertOrUpdateCount {

        private int insertCount = 0;
        private int updateCount = 0;

		public InsertOrUpdateCount(int insertCount, int updateCount) {
			super();
			this.insertCount = insertCount;
			this.updateCount = updateCount;
		}

        public InsertOrUpdateCount() {
        }

        public int getInsertCount() {
            return insertCount;
        }

		public void setInsertCount(int value) {
			this.insertCount = value;
		}

        public int getUpdateCount() {
            return updateCount;
        }

		public void setUpdateCount(int value) {
			this.updateCount = value;
		}
    }

	/**
	 * For each primary key column in totalPriKeyNames, makes sure it is in priKeyNames and moves
	 * its value out of the non-key maps, so a column is never left in both.
	 */
	private static void resetPriKeyAndNonPriKeyMaps(
			HashMap<Long, String> totalPriKeyNames,
			HashMap<Long, String> priKeyNames,
			HashMap<String, String> priKeyValues,
			ArrayList<String> nonPriKeyNames,
			HashMap<String, String> theseNonPriKeyValues) throws Exception {

		logger.log(java.util.logging.Level.INFO, "Enter");

		if (totalPriKeyNames != null) {
			Iterator<Long> iter = totalPriKeyNames.keySet().iterator();
			while (iter.hasNext()) {
				Long pkeySeqNum = iter.next();
				String pkColName = totalPriKeyNames.get(pkeySeqNum);
				if (!priKeyNames.containsKey(pkeySeqNum)) {
					priKeyNames.put(pkeySeqNum, pkColName);
					// Stores null when the row has no value for this key column.
					priKeyValues.put(pkColName, theseNonPriKeyValues
							.get(pkColName));
				}

				if (theseNonPriKeyValues.containsKey(pkColName)) {
					String value = theseNonPriKeyValues.get(pkColName);
					// Move this pk col from nonPriKeyNames to priKeyNames
					nonPriKeyNames.remove(pkColName);
					theseNonPriKeyValues.remove(pkColName);
					priKeyValues.put(pkColName, value);
				}
			}
		}
		logger.log(java.util.logging.Level.INFO, "Exit");
	}

	private static ArrayList<String> setNonPriKeyNames(
			HashMap<String, HashMap<String, String>> allNonPriKeyValues)
			throws Exception {
		ArrayList<String> resultList = new ArrayList<String>();
		if (allNonPriKeyValues != null && allNonPriKeyValues.size() > 0) {
			// Only the entry that the HashMap yields first is read, and its column names are
			// returned. A null or empty map gives an empty list.
			Iterator<String> topIter = allNonPriKeyValues.keySet().iterator();
			HashMap<String, String> theseNonPriKeyValues = allNonPriKeyValues
					.get(topIter.next());
			if (theseNonPriKeyValues != null) {
				Iterator<String> iter = theseNonPriKeyValues.keySet().iterator();
				while (iter.hasNext()) {
					resultList.add(iter.next());
				}
			}
		}
		return resultList;
	}

	private static Long getImportConfigOrderNum(Long jobId,
			Long importConfigDetailId) throws Exception {
		Long importConfigOrderNum = null;
		BimportConfig importConfig = null;
		BimportConfigDetail icd = null;

		boolean found = false;
		if (importConfigDetailId != null) {
			importConfig = SyncInJobSetting.getInstance().getImportConfig(
					jobId);
			if (importConfig != null
					&& importConfig.getBimportConfigDetails() != null) {
				Iterator iter = importConfig.getBimportConfigDetails()
						.iterator();
				while (iter.hasNext() && !found) {
					icd = (BimportConfigDetail) iter.next();
					// Ids are compared as int values. The first matching detail wins, and null
					// comes back when the id is null, the job has no config, or nothing matches.
					if (icd.getImportConfigDetailId().intValue() == importConfigDetailId
							.intValue()) {
						found = true;
						importConfigOrderNum = icd.getImportOrderNum();
					}
				}
			}
		}
		return importConfigOrderNum;
	}

	private static String extendedParentRepoName(Long jobId) throws Exception {
		String retValue = null;
		BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
		if (ic != null) {
			Iterator iter = ic.getBimportConfigDetails().iterator();
			boolean found = false;
			// Only the first detail with an extended import type code is used. If it has several
			// links, the last link's repository name is returned.
			while (iter.hasNext() && !found) {
				BimportConfigDetail icd = (BimportConfigDetail) iter.next();
				String ext = icd.getExtendedImportTypeCode();
				if (ext != null) {
					found = true;
					Iterator it = icd.getBimportConfigLinks().iterator();
					while (it.hasNext()) {
						BimportConfigLink icl = (BimportConfigLink) it.next();
						BlinkRelationship lr = icl.getBlinkRelationship();
						retValue = lr.getBmasterRepository().getName();
					}
				}
			}

		}
		return retValue;
	}

	private static BformatAttr findTaxNodeFormatAttr(
			String parentExtendedRepoName, MasterDetailObject mdo)
			throws Exception {

		BformatAttr taxNodeFa = null;
		// The repository name match ignores case. Special function 2 takes precedence over 25. A
		// missing attribute is only logged, and null is returned.
		if (parentExtendedRepoName != null
				&& parentExtendedRepoName.equalsIgnoreCase(mdo
						.getMasterRepository().getName())) {
			// Find the Taxonomy Node attribute: special function 2 first,
			// then 25
			taxNodeFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mdo,
					2L);
			if (taxNodeFa == null) {
				taxNodeFa = repositoryDataFacade.findSpecialFunctionFmtAttr(
						mdo, 25L);
				if (taxNodeFa == null) {
					String str = "Taxonomy Node attribute has not been defined for repository: "
							+ mdo.getMasterRepository().getName();
					logger.log(java.util.logging.Level.SEVERE, str);
				}
			}
		}
		return taxNodeFa;
	}

	private static int getNumImportConfigRepos(BimportConfig ic)
			throws Exception {
		int retVal = 0;
		// A null config counts as zero repositories.
		if (ic != null) {
			retVal = ic.getBimportConfigDetails().size();
		}
		return retVal;
	}

	private void doBatch(String retrieval, Long batchId, long batchStartTime,
			Connection conn, Session session, boolean extendedAttrSync,
			HashMap<Long, ArrayList<BviewColumn>> linkedViewCols,
			String itemWhere, ArrayList<String> mediaAttrList, Bjob thisJob,
			Long savedSetId, MasterDetailObject mdo,
			List<BitemSecurity> itemSecurityList, String taxNodeValue,
			boolean mustAddTaxNodeCol, String taxNodeColName,
			String extAttrPKColName, String extAttrColName,
			String attrValueFName, boolean useAlternateKeys,
			ArrayList<LinkViewObj> linkedViewObjList, boolean allowEventHandler,
			boolean performDuplicateCheckIfNullPk, int savedSetOnlyInd,
			int performPKColUpdateInd, int performSequenceGenInd,
			ArrayList<Long> itemIdList, DBRetryInfo retry) throws Exception {

		try {

			doBatch(retrieval, batchId, batchStartTime, conn, session,
					extendedAttrSync, linkedViewCols, itemWhere, mediaAttrList,
					thisJob, savedSetId, mdo, itemSecurityList, taxNodeValue,
					mustAddTaxNodeCol, taxNodeColName, extAttrPKColName,
					extAttrColName, attrValueFName, useAlternateKeys,
					linkedViewObjList, allowEventHandler,
					performDuplicateCheckIfNullPk, savedSetOnlyInd,
					performPKColUpdateInd, performSequenceGenInd, itemIdList);
		} catch (Exception e) {

			// exceptions that qualify for a retry are swallowed
			if (!retry.isRetryNeeded(e, "CatalogSyncInEngine.doBatch")) {
				logger.log(Level.SEVERE,
						"ERROR: CatalogSyncInEngine.doBatch: exception: "
								+ e.getMessage());
				throw e;
			}
		}
	}

	private void doDeduplicationDeletes(Long jobId, Long batchId, String consolidatedTableName, String matchedTableName, long startRow, long endRow, Connection conn)
			throws Exception {

		PreparedStatement prepSt = null;
		ResultSet rs = null;

		logger.log(Level.INFO, "Enter jobId = " + jobId + ", batchId=" + batchId);

		try {
			HashMap<Long, Long> mergedIntoMap = new HashMap<Long, Long>();
			ArrayList<Long> itemIDList = new ArrayList<Long>();

			// Picks matched items whose consolidated row has SEQNUM within startRow..endRow
			// inclusive, and skips any matched item that is itself in the consolidated table, so
			// surviving records are not deleted.
			String sql = "select m.internalRecordId as MatchedItemId, c.internalRecordId as ConsolidatedItemId from "
					+ matchedTableName
					+ " m "
					+ " inner join "
					+ consolidatedTableName
					+ " c on m.set_id=c.match_set_id "
					+ " where c.SEQNUM>=? and c.SEQNUM<=? and NOT EXISTS "
					+ "(SELECT * FROM " + consolidatedTableName + " ilc WHERE m.InternalRecordId = ilc.InternalRecordId)";

			prepSt = conn.prepareStatement(sql);
			prepSt.setLong(1, startRow);
			prepSt.setLong(2, endRow);

			rs = prepSt.executeQuery();
			while (rs.next() == true) {
				long matchTableItemId = rs.getLong("MatchedItemId");
				long consolidatedTableItemId = rs.getLong("ConsolidatedItemId");
				
				logger.log(Level.INFO, "matchTableItemId = " + matchTableItemId + ", consolidatedTableItemId = " + consolidatedTableItemId);
				
				// Each deleted item maps to the consolidated item it was merged into; a later row
				// for the same matched item replaces the earlier mapping.
				mergedIntoMap.put(new Long(matchTableItemId), new Long(consolidatedTableItemId));
				itemIDList.add(new Long(matchTableItemId));
			}

			repositoryItemFacade.deleteItemList(itemIDList, mergedIntoMap, bsession);
			logger.log(Level.INFO, "Exit jobId = " + jobId + ", batchId = " + batchId);
		} catch (Exception ex) {
			writeLog("Exception during batch #" + batchId.intValue() + " processing: " + ex.getMessage());
			throw ex;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (prepSt != null) {
					prepSt.close();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
				Object[] vargs = {};
				// A failure while closing the cursor or statement is raised as a CatalogException.
				throw new CatalogException("catalog.syncIn",
						"catalog.error.syncIn", vargs, e, bsession);
			}
		}

	}

	private ArrayList<PreparedStatement> constructSiroUpdatePKstList(
			Connection conn) throws Exception {

		ArrayList<PreparedStatement> stList = new ArrayList<PreparedStatement>();
		// Index i updates PK_COL_(i+1), so callers choose the statement by key position.
		// Parameters: 1 key value, 2 ITEM_ID, 3 ITEM_AUTO_SEQUENCE_NUM, then LINE_NUM, JOB_ID,
		// ACTION, REPOSITORY_NAME and ICD_ID as filters.
		for (int i = 0; i < 5; i++) {
			PreparedStatement st = null;

			String pkCol = null;

			if (i == 0) {
				pkCol = "PK_COL_1";
			} else if (i == 1) {
				pkCol = "PK_COL_2";
			} else if (i == 2) {
				pkCol = "PK_COL_3";
			} else if (i == 3) {
				pkCol = "PK_COL_4";
			} else if (i == 4) {
				pkCol = "PK_COL_5";
			}

			String sql = "update " + SyncInResultObject.getEntityName()
					+ " set " + pkCol + " = ?, "
					+ "ITEM_ID" + " = ?,"
					+ "ITEM_AUTO_SEQUENCE_NUM"
					+ " = ? where " + "LINE_NUM"
					+ " = ? and "
					+ "JOB_ID" + " = ? and "
					+ "ACTION" + " = ? and "
					+ "REPOSITORY_NAME" + " = ? and "
					+ "ICD_ID"
					+ " = ?";

			st = conn.prepareStatement(sql);
			stList.add(st);

		}

		return stList;
	}

	private void createSyncInBatchTables(String generatedItemIdTableName,
			String generatedItemHistoryIdTableName, Connection conn)
			throws Exception {

		PreparedStatement st = null;

		try {
			String sql = "CREATE TABLE " + generatedItemIdTableName + "(";

			// SQL Server keys the item table on an identity column, while PostgreSQL keys it on
			// PLT_ID, so there each PLT_ID can appear only once.
			if (DataAccessHelper.isSQLServer) {
				sql = sql + " ID BIGINT IDENTITY(1,1) NOT NULL,";
			}

			sql = sql + " PLT_ID BIGINT, ITEM_ID BIGINT, PRIMARY KEY ";

			if (DataAccessHelper.isSQLServer) {
				sql = sql + "(ID))";
			} else if (DataAccessHelper.isPostgreSQL) {
				sql = sql + "(PLT_ID))";
			}

			st = conn.prepareStatement(sql);

			// If this CREATE fails, for example because the table already exists, the history
			// table is not attempted either.
			st.execute();
			st.close();
			
			sql = "CREATE TABLE " + generatedItemHistoryIdTableName + "(";

			if (DataAccessHelper.isSQLServer) {
				sql = sql + " ID BIGINT IDENTITY(1,1) NOT NULL,";
			} else if (DataAccessHelper.isPostgreSQL) {
				sql = sql + " ID serial,";
			} 

			sql = sql + "ITEM_ID BIGINT, ITEM_HISTORY_ID BIGINT, PRIMARY KEY ";
			
			sql = sql + "(ID))";

			st = conn.prepareStatement(sql);

			st.execute();
			st.close();

		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
				// errors are ignored
			}
		}

	}

	private void dropSyncInBatchTables(String generatedItemIdTableName,
			String generatedItemHistoryIdTableName, Connection conn)
			throws Exception {

		PreparedStatement st = null;

		try {
			String ifExistsStr = "";

			// Only PostgreSQL gets IF EXISTS. On SQL Server a missing first table throws, and the
			// second table is then not dropped.
			if (DataAccessHelper.isPostgreSQL) {
				ifExistsStr = " IF EXISTS ";
			}

			String sql = "DROP TABLE " + ifExistsStr + generatedItemIdTableName;

			st = conn.prepareStatement(sql);

			st.execute();
			st.close();

			sql = "DROP TABLE " + ifExistsStr + generatedItemHistoryIdTableName;

			st = conn.prepareStatement(sql);

			st.execute();
			st.close();

		} catch (Exception e) {
			// errors are ignored
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (Exception e) {
				// errors are ignored
			}
		}

	}

	private PreparedStatement constructSiroInsertSt(Connection conn)
			throws Exception {

		PreparedStatement st = null;

		// Nineteen parameters, bound in the column order listed.
		String sql = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, REPOSITORY_NAME, ICD_ID, ITEM_ID, ITEM_AUTO_SEQUENCE_NUM, PARENT_ITEM_ID, PARENT_ITEM_AUTO_SEQUENCE_NUM , STATUS, MESSAGE, TAX_NODE, PK_COL_1, PK_COL_2, PK_COL_3, PK_COL_4, PK_COL_5, SOURCE_DATA) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		st = conn.prepareStatement(sql);

		return st;
	}

	private PreparedStatement constructSavedSetForUpdatesSt(Connection conn)
			throws Exception {

		PreparedStatement st = null;
		String sql = "";

		if (DataAccessHelper.isSQLServer) {

			// Both dialects bind saved_set_id then item_id twice, but in a different role order:
			// on SQL Server 1-2 feed the existence check and 3-4 the insert, on PostgreSQL 1-2
			// feed the insert and 3-4 the check. Binding the same pair into both halves works for
			// either.
			sql = "IF NOT EXISTS (SELECT SAVED_SET_ITEM_ID from B_SAVED_SET_ITEM where saved_set_id=? and item_id=?) INSERT INTO B_SAVED_SET_item (SAVED_SET_ID, ITEM_ID) values (?,?)";
		} else if (DataAccessHelper.isPostgreSQL) {

			sql = "INSERT into B_SAVED_SET_ITEM (saved_set_id, item_id) SELECT ?,?  where not exists (select 1 from B_SAVED_SET_ITEM where saved_set_id=? and item_id=?)";
		}

		st = conn.prepareStatement(sql);

		return st;

	}

	private PreparedStatement constructSavedSetForInsertsSt(Connection conn)
			throws Exception {
		PreparedStatement st = null;
		// No existence check here, unlike the update variant, so a pair that is already present is
		// inserted again or rejected by the table.
		String sql = "INSERT INTO B_SAVED_SET_item (SAVED_SET_ID, ITEM_ID) values (?,?)";
		st = conn.prepareStatement(sql);
		return st;

	}

	private static HashMap<String, Long> getUserGroupNameToIdMap(
			Bsession session) throws Exception {
		// Keyed by group name, so groups that share a name keep only the last id seen. Lookup
		// errors are printed, and whatever was collected so far is returned.
		HashMap<String, Long> retMap = new HashMap<String, Long>();
		AdminFacade adminFacade = AdminFacade.getInstance();
		try {
			HashMap<Long, Long> userGroups = adminFacade.getUserGroups(session
					.getBuser().getUserId(), session);
			if (userGroups != null && userGroups.size() > 0) {
				Iterator<Long> iter = userGroups.keySet().iterator();
				while (iter.hasNext()) {
					Long groupId = iter.next();
					Bgroup group = adminFacade.getGroup(groupId, false, session);
					retMap.put(group.getName(), groupId);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retMap;
	}

	/**
	 * Keeps a statement together with its open result set so that both can be closed together
	 * later.
	 */
	private class PrepStmtAndResultSet {
		private PreparedStatement st = null;
		private ResultSet rs = null;
		public PrepStmtAndResultSet() {
		}

		public PreparedStatement getSt() {
			return st;
		}

		public void setSt(PreparedStatement value) {
			this.st = value;
		}

		public ResultSet getRs() {
			return rs;
		}

		public void setRs(ResultSet value) {
			this.rs = value;
		}

	}

	/**
	 * Process a data batch.
	 * @param retrieval The query String used to retrieve the data.
	 * @param batchId The batch ID.
	 * @param batchStartTime The start time of the batch.
	 * @param conn The DB connection to use.
	 */
	private void doBatch(String retrieval, Long batchId, long batchStartTime, Connection conn,
        Session session,
        boolean extendedAttrSync, HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, String itemWhere, ArrayList<String> mediaAttrList, Bjob thisJob,
        Long savedSetId, MasterDetailObject mdo, List<BitemSecurity> itemSecurityList, String taxNodeValue, boolean mustAddTaxNodeCol,
        String taxNodeColName, String extAttrPKColName, String extAttrColName, String attrValueFName, boolean useAlternateKeys,
        ArrayList<LinkViewObj> linkedViewObjList, boolean allowEventHandler, boolean performDuplicateCheckIfNullPk,
        int savedSetOnlyInd, int performPKColUpdateInd, int performSequenceGenInd, ArrayList<Long> itemIdList) throws Exception {

		Long jobId = thisJob.getJobId();
        ResultSet rs = null;
        // If the configured value is not usable, the commit size falls back to 25.
        int batchCommitSize = getIntValue(env.getConfig("sync.in.batch.commit.count", "25"), 25);
        PreparedStatement prepSt = null;
        ArrayList<Long> createdItemIdList = null;
        ArrayList<CustomRepositoryItem> createdItemList = null;
        String action = env.getConfig("sync.in.result.processing.text", "Processing");
        boolean isDeduplication = SyncInJobSetting.getInstance().getIsDeduplicationImport(jobId);
        HashMap<Long,Long> pltUpdatedItemIdMap = new HashMap<Long,Long>();
        String generatedItemIdTableName = null;
        String generatedItemHistoryIdTableName = null;
        PreparedStatement siroInsertSt = null;
        /*
         * cache of pltId -> created items, passed on to doSnapshotAndTriggers(...)
         */
        HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache = new HashMap<Long, ArrayList<CustomRepositoryItem>>(PAGE_SIZE*2);
        PreparedStatement savedSetSt = null;
        HashMap<String, PrepStmtAndResultSet> overflowStmtMap = new HashMap<String, PrepStmtAndResultSet>();
        HashMap<String,Long> userGroupNameToIdMap = getUserGroupNameToIdMap(getUserSession(bsession));
		String errorWithoutImportStatus = env.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");
        logger.log(Level.INFO, "Enter batchId="+batchId+"; retrieval qry="+retrieval);
		try {
			siroInsertSt = constructSiroInsertSt(conn);
			ArrayList<Long> pltIdList = new ArrayList<Long>();
			String autoSeqColName = getAutoGenColName(jobId, mdo.getMasterRepository().getRepositoryId());
			Long importConfigDetailId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
			HashMap<Long,String> itemStateCols = SyncInJobSetting.getInstance().getItemStateCols(jobId);
			HashMap<Long,String> configDefaultValuesMap = SyncInJobSetting.getInstance().getConfigDefaultValuesMap(jobId);
			ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);
			boolean disallowNullPkeys = importOpts.getShouldDisallowNullPK();
			List <BruleMapping> preSaveRuleList = SyncInJobSetting.getInstance().getPreSaveRuleList(jobId);
			AutoGtinData autoGtinData = new AutoGtinData(mdo.getBProfile().getFormatTypeCode(),
			        mdo.getMasterRepository().getRepositoryId().intValue(), null, session, this.bsession);
			int autoGtinInd = autoGtinData.getAutoGtinInd();
			String pkgInd = autoGtinData.getPkgInd();
			String gtinPrefix = autoGtinData.getGtinPrefix();
			int tpId = autoGtinData.getTradingPartnerId();
			int csId = autoGtinData.getCodeSetId();
			boolean isUccnetProfile = autoGtinData.getIsUccnetProfile();

			// The names are unique per job and batch; job 7, batch 3 gives B_SYNCIN_BATCH_7_3 and
			// B_SYNCIN_BATCH_HISTORY_7_3.
			generatedItemIdTableName = "B_SYNCIN_BATCH_"+jobId.longValue()+"_"+batchId.longValue();
			generatedItemHistoryIdTableName = "B_SYNCIN_BATCH_HISTORY_"+jobId.longValue()+"_"+batchId.longValue();
			createSyncInBatchTables (generatedItemIdTableName, generatedItemHistoryIdTableName, conn);
			DataAccessHelper.getBmriSQL(generatedItemIdTableName, generatedItemHistoryIdTableName);

			String parentExtendedRepoName = extendedParentRepoName(jobId);
			BformatAttr taxNodeFa = findTaxNodeFormatAttr(parentExtendedRepoName, mdo);
			BimportConfig ic = SyncInJobSetting.getInstance().getImportConfig(jobId);
			BimportConfigDetail icd = syncInConfigGetSpecifiedDetail(ic, importConfigDetailId);
			HashMap<Long, HashMap<Long, ParentValueInfo>> parentAutoGenValueMap = new HashMap<Long, HashMap<Long, ParentValueInfo>>();
			// XML and data imports build the parent key map with the import options, and other
			// imports build it without them.
			if (importOpts.getIsXMLImport() || importOpts.getIsDataImport()) {
				parentAutoGenValueMap = setUpXMLParentPriKeyMap(conn, icd, itemIdList, session, jobId, true, importOpts);
			} else {
				parentAutoGenValueMap = setUpParentPriKeyMap(conn, icd, itemIdList, session, jobId, true);
			}
			HashMap <String,String> attrDefaultOverrideMap = SyncInJobSetting.getInstance().getAttrDefaultOverrideMap(jobId);
			long time0 = 0;
			long time1 = 0;
			time0 = System.currentTimeMillis();
			prepSt = conn.prepareStatement(retrieval);
			TableColumnInfo tci = null;
			if (icd != null) {
				HashMap<Long,TableColumnInfo> icUpdatesTableMap = SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(jobId);
				tci = icUpdatesTableMap.get(icd.getImportConfigDetailId());
				if ((tci.getOverflowTciList() != null) && (tci.getOverflowTciList().size() > 0)) {
					String idListStr = composeItemIdListStr(itemIdList);
					Iterator <TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
					while (tciIter.hasNext()) {
						TableColumnInfo aTci = tciIter.next();
						// One result set per overflow table is opened for the whole batch and held
						// open in overflowStmtMap until closeAnyOverflowStmts runs.
						String sql = "SELECT * from "+aTci.getTableName()+" WHERE id in ("+idListStr+") order by id";
						PreparedStatement st = conn.prepareStatement(sql);
						ResultSet rs2 = st.executeQuery();
						PrepStmtAndResultSet psRs = new PrepStmtAndResultSet();
						psRs.setSt(st); psRs.setRs(rs2);
						overflowStmtMap.put(aTci.getTableName(), psRs);
					}
				}
			}
			HashMap<Long,Boolean> updateOnlyMap = importOpts.getShouldUpdateOnly();
            Boolean updateOnly = updateOnlyMap.get(mdo.getMasterRepository().getMasterRepositoryId());
			// canInsert is an instance field, so switching it off here also keeps it off for any
			// later batch run by this engine.
			if (updateOnly != null && updateOnly.booleanValue() == true) {
				canInsert = false;
			}
			HashMap<Long, String> sparseColsMap = new HashMap<Long, String>();
			if (importOpts.getIsSparseImport()) {
				// Sparse import derives its _COLS table from the updates table, so it needs an
				// import config detail and tci must be set. Column 1 holds the row id and column 2
				// the column list for that row.
				String colsTableName = tci.getTableName()+"_COLS";
				String sql = "SELECT * from "+colsTableName+" where id in ("+composeItemIdListStr(itemIdList)+")";
				PreparedStatement st1 = conn.prepareStatement(sql);
		        ResultSet rs1 = st1.executeQuery();
		        while(rs1.next()) {
		        	Long id = rs1.getLong(1);
		        	String cols = rs1.getString(2);
		        	sparseColsMap.put(id, cols);
		        }
		        rs1.close();
		        st1.close();
			}
	        rs = prepSt.executeQuery();

	        time1 = System.currentTimeMillis() - time0;
			logger.log(Level.INFO, "\tEnter batchId="+batchId+"; query time="+time1+"ms");

			HashMap<Long,SimpleDateFormat> dateFormatterMap = setupDateFormatterMap(priKeyNames, isDeduplication);

			int nonPriKeyCount = getOverflowAttrCount(tci);
			abortFlag = false;
			HashMap<String,String> priKeyValues = new HashMap<String,String>();
			ArrayList<String> nonPriKeyListToUse = new ArrayList<String>();
			HashMap<String,String> nonPriKeyValues = new HashMap<String,String>(nonPriKeyCount*2);
			ArrayList<String> inactiveNonPriKeyList = new ArrayList<String>();
			HashMap<String,String> nonPriKeyValuesToUse = new HashMap<String,String>();
			HashMap<String,String> inactiveNonPriKeyValues = new HashMap<String,String>();
			boolean inactiveSetUp = false;
			String taxNodeToStore = null;
			int batchCommitCount = 0;
			int numInserts = 0;
			int numUpdates = 0;
			int numNonUpdates = 0;
			int numDeletes = 0;
			int numRejects = 0;
			long src1Value = 0;
			long src2Value = 0;
			boolean ignoreEmpties = importOpts.getKeepRepoValuesIfNull();
			ArrayList<String>nonPriKeyNamesWithValues = new ArrayList<String>();
    		// for creating and using the saved set
    		if (savedSetId != null) {
    			savedSetSt = constructSavedSetForUpdatesSt(conn);
    		}
    		// These key values are shared by all rows of the batch and passed to every
    		// update/insert call.
    		HashMap<String, String> batchPriKeyValues = new HashMap<String,String>(300);

			// The single & evaluates both sides, so rs.next() runs and moves the cursor even on
			// the pass where abortFlag is already true. The loop ends when there are no rows left
			// or abortFlag is set; abortFlag is reset to false just before the loop.
			while ((rs.next()) & !abortFlag) { // begin main loop for record processing

	        	// The setters below return the map that is kept, so clearing applies to whichever
	        	// map the previous row left in nonPriKeyValues.
	        	priKeyValues.clear();
	        	nonPriKeyValues.clear();
	        	nonPriKeyNamesWithValues.clear();
	        	String thisItemWhere = itemWhere;

	    		// pltId is the staging row id. The item id equals it for deduplication or view PLT
	    		// imports, and is otherwise read from ITEM_ID.
	    		long pltId = rs.getLong("ID");
	    		long thisItemId = pltId;
	            if (isDeduplication ||
	            	(importOpts.getViewPltTableName()!= null && importOpts.getViewPltTableName().length() != 0)) {
	            	// the row id is used as the item id
	            } else {
	            	thisItemId = rs.getLong("ITEM_ID");
	            }
				long time00 = System.currentTimeMillis();
				logger.log(Level.INFO, "\tEnter batchId="+batchId+"; pltId="+pltId+"; thisItemId="+thisItemId);

	        	/*
	        	 * Set nonPriKeyValue for PLT_ITEM_ID
	        	 */
	        	nonPriKeyValues.put("PLT_ITEM_ID", String.valueOf(pltId));
	        	ArrayList<ParentValueInfo>parentPVIList = new ArrayList<ParentValueInfo>();
	        	Iterator <Long> parentIter = parentAutoGenValueMap.keySet().iterator();
	        	while (parentIter.hasNext()) {
	        		Long thisParentLinkRelId = parentIter.next();
	        		HashMap<Long, ParentValueInfo> parentLRValueMap = parentAutoGenValueMap.get(thisParentLinkRelId);
	        		// A positive ParentId<linkRelId> column selects the parent's entry. Otherwise
	        		// the row's own id is used as the key, so a row can act as its own parent.
	        		long IdNum = pltId;
	        		long parentId = rs.getLong("ParentId"+thisParentLinkRelId);
	        		if (parentId > 0 ) {
	        			IdNum = parentId;
	        		} 
	        		ParentValueInfo pvi = parentLRValueMap.get(new Long(IdNum));
	        		if (pvi != null) {
	        			parentPVIList.add(pvi);
	        		} else {
	        			// When a parent entry is missing, the temp tables are kept for inspection
	        			// and the lookup SQL is logged in outline. The row is still processed,
	        			// with fewer parent values.
	        			SyncInJobSetting.getInstance().setCleanupTempTables(jobId, false);
	        			logger.log(Level.SEVERE, "PARENT ID not found: "+parentId+", IdNum: "+IdNum);
	        			logger.log(Level.SEVERE, "retrieval: "+retrieval);
	        			logger.log(Level.SEVERE, "parentValue sql: SELECT LINE_NUM, PK_COL_1,ITEM_ID,ITEM_AUTO_SEQUENCE_NUM from B_SYNC_IN_RESULT WHERE JOB_ID = "
	        					+jobId+" and REPOSITORY_NAME = [parent repo for LR "+thisParentLinkRelId+"] and ICD_ID = [parent id for this icd "
	        					+icd.getImportConfigDetailId()+"] and ACTION in ('INSERT','UPDATE') and LINE_NUM in " +
	        					"(select parentId"+thisParentLinkRelId+" from "+updatesTableName+" where ITEM_ID >= [STarting #] and ITEM_ID <= [ENding #])");
	        		}

	        	}
	            priKeyValues = setPriKeyValues (priKeyNames, priKeyValues, rs, autoSeqColName, jobId, pltId,
	            		conn, parentPVIList, attrDefaultOverrideMap, icd, importOpts);
	            // A row refused for a null primary key is only written to the log. It adds no
	            // result entry, counts as no reject, and does not advance the commit count.
	            if (disallowNullPkeys && NonSequenceNullPk(priKeyValues)) {
	            	writeLog("Disallow Null Primary Key Create/Update: "+printPriKeyValues(priKeyValues));
	            } else {
		            boolean allNullPkValues = isAllNullPkValues(priKeyValues);
		            // An empty where clause turns off the duplicate lookup, so a row whose key
		            // values are all null is always treated as new.
		            if ( allNullPkValues &&
		            		(!performDuplicateCheckIfNullPk || isNullSequenceToBeGenerated(priKeyNames, mdo))) {
		            	// no duplication check when performDuplicationCheckIfNullPK option is false, or all PK values are
		            	// set as sequence when this option is true
		            	thisItemWhere = "";
		            }
		            /*
		             * setup the attributes that need to be cleared
		             */
		            HashMap<String,String> clearValues = new HashMap<String,String>();
		            /*
		             * cache of column name to field name, filled by setNonPriKeyValues
		             */
		            HashMap<String,String> joinColFnames = new HashMap<String,String>();
		            if (importOpts.getIsSparseImport()) {
		            	nonPriKeyValues = setNonPriKeyValuesSparse(nonPriKeyList, nonPriKeyValues, rs,
		            		autoSeqColName, jobId, pltId,
		            	 	parentPVIList, clearValues, conn, nonPriKeyNamesWithValues, sparseColsMap);
		            } else if (tci != null && tci.getOverflowTciList() != null && tci.getOverflowTciList().size() > 0) {
		            	nonPriKeyValues = setNonPriKeyValuesOverflow(nonPriKeyValues, rs,
		            		autoSeqColName, jobId, pltId,
		            	 	parentPVIList, clearValues, conn, nonPriKeyNamesWithValues, ignoreEmpties, tci,overflowStmtMap);
		            } else {
		            	nonPriKeyValues = setNonPriKeyValues(nonPriKeyList, nonPriKeyValues, rs,
		            		autoSeqColName, jobId, pltId,
		            	 	parentPVIList, clearValues, conn, nonPriKeyNamesWithValues, ignoreEmpties, importOpts, joinColFnames);
		            }

		            /*
		             * Now find the taxonomy node to store.
		             */
		            taxNodeToStore = setTaxNode (taxNodeFa, nonPriKeyValues);
		            // In view PLT mode src2Value is never read and stays 0, so the delete branch
		            // cannot be taken.
		            if (importOpts.getViewPltTableName()!= null && importOpts.getViewPltTableName().length() != 0) {
		            	src1Value = 1;
		            } else {
		            	src1Value = rs.getLong("src1");
		            	src2Value = rs.getLong("src2");
		            }

		            /*
		             * Check for inactive src value in line, set proper non pri key info
		             */
		            if (src1Value == 4) { // for inactive - if no status attribute is defined for the repository, skip it
		            	if (!inactiveSetUp) { // if inactive values not already set up for some other line, do setup now
		            		BformatAttr statusFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mdo, 4L);
		            		if (statusFa == null) {
		            			String str = "Status attribute has not been defined for repository: "+mdo.getMasterRepository().getName();
		            			logger.log(Level.SEVERE, str);
		            			// This skips everything after this point for the row, including
		            			// the commit count and the item cache. inactiveSetUp stays false,
		            			// so every later inactive row looks up the status attribute again.
		            			continue;
		            		} else {
		            			inactiveNonPriKeyList.add("F_"+statusFa.getFormatAttrId());
		            			inactiveNonPriKeyValues.put("F_"+statusFa.getFormatAttrId(), "Inactive");
		            			inactiveSetUp = true;
		            		}
		            	}
		            	nonPriKeyValuesToUse = inactiveNonPriKeyValues;
		            	nonPriKeyListToUse = inactiveNonPriKeyList;
		            } else { // not inactive - setup for active update / insert
		            	nonPriKeyValuesToUse = nonPriKeyValues;
		            	// When empty inputs should keep repository values, only the columns that
		            	// actually received a value are passed on, so empty ones leave existing
		            	// data unchanged.
		            	if (ignoreEmpties) {
		            		nonPriKeyListToUse = nonPriKeyNamesWithValues;
		            	} else {
		            		nonPriKeyListToUse = nonPriKeyList;
		            	}
		            }
		            // When src2 is set but canDelete is false, the delete is skipped and the row
		            // drops through to the src1 update/insert check.
		            if (src2Value > 0 && canDelete) {
		            	addToDeleteItemTable (thisItemId, jobId, conn);
		            } else if (src1Value > 0) {
		    			int updateOrInsert = 0;
		    			try {

		    				long startTime = System.currentTimeMillis();
		    				UpdateOrInsertResult updateOrInsertResult = null;
		    				// The extended-attribute path is used only when there are no linked
		    				// view columns. It passes the full nonPriKeyList and values, not the
		    				// inactive or keep-if-empty selection, and uses itemWhere rather than
		    				// thisItemWhere.
		    				if (extendedAttrSync && (linkedViewCols == null || linkedViewCols.size() == 0)) {
		    					updateOrInsertResult = secondTimeSyncInHandleUpdatedExtAttrs (conn, itemWhere, repObj, priKeyNames, priKeyValues,
		    						nonPriKeyList, nonPriKeyValues, syncOptionInds, canInsert, mediaAttrList, bsession,
		    			            thisJob, savedSetId, mdo, itemSecurityList,
		    						taxNodeValue, mustAddTaxNodeCol,taxNodeColName,extAttrPKColName,extAttrColName,attrValueFName,
		    						allowEventHandler, session,taxNodeFa);
		    				} else {
		        	        	HashMap<Long,Boolean> createOnlyMap = importOpts.getShouldCreateOnly();
					            Boolean createOnly = getCreateOnlyValue(createOnlyMap, mdo.getMasterRepository().getMasterRepositoryId());
					            updateOrInsertResult = secondTimeSyncInHandleUpdatedItem (conn, thisItemWhere, repObj, priKeyNames, priKeyValues,
					            		nonPriKeyListToUse, nonPriKeyValuesToUse, syncOptionInds, canInsert, mediaAttrList, bsession,
		    				            thisJob, savedSetId, useAlternateKeys,
		    				            mdo, itemSecurityList, allowEventHandler, savedSetOnlyInd, performPKColUpdateInd, performSequenceGenInd,
		    				            performDuplicateCheckIfNullPk, itemStateCols, configDefaultValuesMap, createOnly, clearValues,
		    				            importOpts, preSaveRuleList, dateFormatterMap, savedSetSt, session,
		    				            userGroupNameToIdMap, autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile, joinColFnames,
                                        autoSeqColName, batchPriKeyValues);
		    				}
		    				logger.log(Level.FINE, "update item time:"+(System.currentTimeMillis()-startTime));
		    				updateOrInsert = updateOrInsertResult.getAction();
		    				createdItemList = updateOrInsertResult.getItemList();
		    				createdItemIdList = updateOrInsertResult.getItemIdList();
		    				// Codes with no branch here, such as -1, change no counter. The row is
		    				// still cached and added to pltIdList below.
		    				if (updateOrInsert == -3) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotAllowed", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					// The result line is recorded as pltId+1, so row id 41 is reported
		    					// as line 42.
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -5) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotAllowed", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == 0) {
		    					// An update counts once per item returned in the id list. A null
		    					// list counts as one reject.
		    					if (createdItemIdList != null) {
		    						numUpdates += createdItemIdList.size();
		    					} else {
		    						numRejects++;
		    					}
		    				} else if (updateOrInsert == 2) {
		    					numNonUpdates++;
		    				} else if (updateOrInsert == 1) {
		    					// In saved-set-only mode an insert result is counted as a reject.
		    					if (savedSetOnlyInd == 1) { // only updates are tracked in saved-set-only mode
		    						numRejects++;
		    					} else {
		    						numInserts++;
		    					}
		    				} else if (updateOrInsert == -2) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.insertNotAllowed", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -7) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotOwner", this.bsession)+" "+printPriKeyValues(priKeyValues)+constructNotOwnerDetailsMsg(createdItemList,mdo);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -8) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.updateNotOwnerSecurityContext", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -4) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.insertNotAllowedAltPkey", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				} else if (updateOrInsert == -6) {
		    					numRejects++;
		    					String msg = "Row "+pltId+": "+env.getMessageByLocale("jobs.facade.error.syncIn.insertNotAllowedNoPkey", this.bsession)+" "+printPriKeyValues(priKeyValues);
		    					writeLog(logFileWriter,msg);
		    					EPIMUtility.addSyncInResultEntry(conn, jobId, pltId+1,
					            		action, null, null, null,null,null,
					            		errorWithoutImportStatus, msg, composeSourceString(jobId,priKeyValues,nonPriKeyValues,
					            				icd, pltId, conn), null, null, false, siroInsertSt);
		    					setShouldProduceErrorFile (jobId);
		    				}
					        // add entry to java map
					        itemCache.put(new Long(pltId), createdItemList);
					        addToUpdatedItemList (pltUpdatedItemIdMap, createdItemList);
			        		pltIdList.add(Long.valueOf(pltId));
			        		/*
			        		 * handling for related link views
			        		 */
			        		if (linkedViewCols != null && linkedViewCols.size() > 0) {
				        		// With inserts switched off, a -1 result adds no linked view data.
				        		// Only update (0) and insert (1) results go on to the linked view
				        		// handling.
				        		if (!canInsert && updateOrInsert == -1) {
				        			logger.log(Level.FINE, "...NOT inserting new linked Item due to addItemsIndicator");
				        		} else if (updateOrInsert == 0 ||
				            			updateOrInsert == 1) {
				        			// The job's XML data is parsed again for every row that
				        			// reaches this point.
				        			JobXmlObj jobXmlObj = (JobXmlObj)ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
				        	        HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
				        	     	String msgId = "";
				        	     	String taxNode = (String)dataHash.get("_EXTENDED_ATTR_TAX_NODE");
				        	     	String transId = "";
				        	     	String basicInd = "0";
				        	     	int keepValuesInd = 0;
				        	     	String stateUpdateMsg = "";
				        	     	String mediaZipFileName = "";
				        	     	boolean overrideLocking = true;
				        	     	ArrayList<String> nonExtAttrColNames = null;
				        	     	boolean needToRetrieveItemSecurityList = false;
				        	     	SyncInInfo syncInInfo = new SyncInInfo (priKeyValues, priKeyNames, nonPriKeyValues, mdo,
				        	     			null, null, basicInd, taxNodeColName, taxNodeValue, mediaZipFileName, extAttrPKColName,
				        	     			extAttrColName,attrValueFName, stateUpdateMsg,
				        	     			transId, msgId, itemSecurityList, nonExtAttrColNames, mediaAttrList,
				        	     			savedSetId, jobId, needToRetrieveItemSecurityList, overrideLocking, useAlternateKeys, keepValuesInd, conn, session);
				        	     	syncInInfo.setTaxonomyName(getTaxonomyNameFromJob(thisJob));
				        	     	handleLinkedViewData(repObj, createdItemIdList, pltId, priKeyValues, linkedViewCols,
				        	     			linkedViewObjList, taxNode,syncInInfo,bsession, allowEventHandler, session, conn );
				        		}
			        		}

		    			} catch (Exception e) {
		    				// A failure on one row is logged and the loop moves on to the next
		    				// row. That row is neither counted nor cached.
		    				e.printStackTrace();
		    				if (e instanceof CatalogException) {
		    					logger.log(Level.SEVERE, "Error during batch #"+batchId.intValue()+" processing: "+((CatalogException)e).getFirstLastMessage()+"; retrieval qry="+retrieval);
		    					writeLog("Error during batch processing: "+((CatalogException)e).getFirstLastMessage()+"; retrieval qry="+retrieval);
		    				} else {
		    					logger.log(Level.SEVERE, "Error during batch #"+batchId.intValue()+" processing: "+e.getMessage()+"; retrieval qry="+retrieval);
		    					writeLog("Error during batch processing: "+e.getMessage()+"; retrieval qry="+retrieval);
		    				}
		    			}
		            }
		            // createdItemIdList is declared outside the loop and only reassigned inside
		            // the try, so this adds whatever list that variable holds when the row ends.
		            // The commit counts items, not rows: with 10 items per row and the default
		            // size 25, the third row brings the count to 30 and commits. The counter then
		            // resets to 0, so the extra 5 are not carried over.
		            if (createdItemIdList != null)
		            	batchCommitCount += createdItemIdList.size();
		            if (batchCommitCount >= batchCommitSize) {
		            	batchCommitCount = 0;
		            	conn.commit();
		            }
					long time10 = System.currentTimeMillis() - time00;
					logger.log(Level.INFO, "\tEnter batchId="+batchId+"; pltId="+pltId+"; thisItemId="+thisItemId+"; time="+time10+" ms");
	            }

			} // end while record / main loop
			// The final commit covers rows since the last periodic commit, before the cursors are
			// closed.
			conn.commit();
			if (rs != null)
				rs.close();
			// close all overflow result sets
			closeAnyOverflowStmts(overflowStmtMap);

			// Order matters: the BMRI batch, the result rows and the saved-set rows are sent and
			// committed before snapshot and trigger handling runs against the committed data.
			callExecuteBatchForBmriSQL(conn);
			try {
				// A failure sending the result rows is only logged. The statement is still closed,
				// and the batch goes on to the saved set and snapshots.
				executeBatchWithRetry(siroInsertSt);
				conn.commit();
			} catch (Exception e) {
				logger.log(Level.INFO, "\texecute batch error = "+e.getMessage());
			} finally {
				siroInsertSt.close();
			}
			if (savedSetSt != null) {
				executeBatchWithRetry(savedSetSt);
				savedSetSt.close();
			}
			conn.commit();

			doSnapshotAndTriggers(mdo, jobId, batchId, conn, pltIdList, itemCache, pltUpdatedItemIdMap, allowEventHandler, icd, ic,
					parentAutoGenValueMap, autoSeqColName, taxNodeToStore, savedSetId, session);
			// The BMRI batch is sent again after snapshot and trigger handling.
			callExecuteBatchForBmriSQL(conn);
			conn.commit();
			logger.log(Level.INFO, "\tupdate batch status counts batchId = "+batchId);
			logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", this.bsession),
					Calendar.getInstance().getTime(),String.valueOf(batchId),String.valueOf((System.currentTimeMillis()-batchStartTime)) ) );
			writeLog( MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.processed", this.bsession),
					Calendar.getInstance().getTime(),String.valueOf(batchId),String.valueOf((System.currentTimeMillis()-batchStartTime))) );
			flushLog();
			// numDeletes is included in this total, but it is not incremented inside this method.
			int numProcessed = numInserts + numUpdates + numNonUpdates + numDeletes;
			SyncInJobSetting.getInstance().updateSyncInHistoryCount(jobId, numProcessed, numInserts, numUpdates, numNonUpdates, numDeletes, numRejects);
			updateSyncInHistoryStatus (session);

			logger.log(Level.INFO, "Exit batchId="+batchId+"; retrieval qry="+retrieval);
			return;
    	} catch (Exception ex) {
			writeLog("Exception during batch #"+batchId.intValue()+" processing: "+ex.getMessage()+"; retrieval qry="+retrieval);
			throw ex;
		} catch (Throwable thr) {
			writeLog("Throwable Exception during StoreItem: "+thr.getMessage()+"; retrieval qry="+retrieval);
			writeLog("Throwable Exception during batch #"+batchId.intValue()+" processing: "+thr.getMessage()+"; retrieval qry="+retrieval);
			return;
    	} finally {
    		// Cleanup always runs: the per-batch tables are dropped whether the batch succeeded or
    		// failed. An exception thrown while closing is rethrown as CatalogException, and under
    		// Java rules that replaces any exception already propagating.
    		itemCache = null; // make sure java cache is cleared
    		dropSyncInBatchTables (generatedItemIdTableName, generatedItemHistoryIdTableName, conn);
    		// siroInsertSt is already closed on the normal path. It is only still open when an
    		// exception left the try early, and then its queued result rows are sent and committed
    		// here.
    		if (siroInsertSt != null && !siroInsertSt.isClosed()) {
    			try {
    				executeBatchWithRetry(siroInsertSt);
    				conn.commit();
    			} catch (Exception e) {
    				logger.log(Level.INFO, "\texecute batch error = "+e.getMessage());
    			} finally {
					siroInsertSt.close();
				}
    		}
    		try {
    			if (rs != null)
    				rs.close();
    			if (prepSt != null)
    				prepSt.close();
    			if (savedSetSt != null) {
    				savedSetSt.close();
    			}
    		} catch (Exception e) {
    			logger.log(Level.SEVERE, "EXCEPTION: "+e.getMessage());
    			Object[] vargs = {};
    			throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, e, bsession);
    		}
    		// close all overflow result sets
			closeAnyOverflowStmts(overflowStmtMap);
    	}

	}

	/**
	 * Close all PreparedStatement and ResultSet objects in the overflow HashMap
	 * 
	 * @param overflowStmtMap
	 */
	private void closeAnyOverflowStmts(HashMap<String, PrepStmtAndResultSet> overflowStmtMap) {
		// A null or empty map is a no-op.
		if (overflowStmtMap != null && overflowStmtMap.size() > 0) {
			Iterator<String> iter = overflowStmtMap.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				PrepStmtAndResultSet psRs = overflowStmtMap.get(key);
				PreparedStatement anSt = psRs.getSt();
				ResultSet aRs = psRs.getRs();

				try {
					// The result set is closed before its statement. Each close is guarded, so a
					// missing or failing entry does not stop the rest from closing.
					aRs.close();
				} catch (Exception e) {
					// ignore this exception
				}

				try {
					anSt.close();
				} catch (Exception e) {
					// ignore this exception
				}
			}
		}
	}

	private void callExecuteBatchForBmriSQL(Connection conn) throws Exception {

		BmriSQL bmriSQL = DataAccessHelper.getBmriSQL();

		// Batches run in a fixed order: update without PK, update, insert, then history. Each is
		// committed on its own, so a failure is logged and the later batches still run. Batches
		// already committed stay committed.
		if (bmriSQL != null) {
			/* update no pk */
			try {
				executeBatchWithRetry(bmriSQL.getUpdateNoPKSt());
				conn.commit();
			} catch (Exception e1) {
				logger.log(Level.INFO, "\texecute batch error = " + e1.getMessage());
			}		

			/* update */
			try {
				executeBatchWithRetry(bmriSQL.getUpdateSt());
				conn.commit();
			} catch (Exception e2) {
				logger.log(Level.INFO, "\texecute batch error = " + e2.getMessage());
			}	

			/* insert */
			try {
				executeBatchWithRetry(bmriSQL.getInsertSt());
				conn.commit();
			} catch (Exception e) {
				logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
			}					

			/* history */
			try {
				executeBatchWithRetry(bmriSQL.getHistorySt());
				conn.commit();
			} catch (Exception e) {
				logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
			}				
		}

	}

	/**
	 * Retrieve all the entries from the generated Item Id table
	 *
	 * @param conn
	 * @param generatedItemIdTableName
	 * @return HashMap mapping PLT_ID to ITEM_ID
	 * @throws Exception
	 */
	private HashMap<Long, Long> getGeneratedItemIdMap(Connection conn, String generatedItemIdTableName) throws Exception {
		HashMap<Long, Long> pltItemIdMap = new HashMap<Long, Long>();
		long aPltId;
		long anItemId;
		PreparedStatement genSt = null; 
		ResultSet genRs = null;
		String sql;
		
		try {
			// read generated item IDs
			sql = "SELECT PLT_ID, ITEM_ID from " + generatedItemIdTableName;
			genSt = conn.prepareStatement(sql);
			genRs = genSt.executeQuery();
			while (genRs.next()) {
				aPltId = genRs.getLong(1);
				anItemId = genRs.getLong(2);
				// If a PLT_ID repeats, the last row read wins.
				pltItemIdMap.put(new Long(aPltId), new Long(anItemId));
			}
	
			// These objects are closed again in finally. A second close on a closed JDBC object
			// has no effect.
			genRs.close();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (genRs != null)
					genRs.close();
			} catch (Exception e) {
				//ignore
			}
			try {
				if (genSt != null)
					genSt.close();
			} catch (Exception e) {
				//ignore
			}
		}
		return pltItemIdMap;
	}

	/**
	 * Retrieve all the entries from the generated Item History Id table
	 *
	 * @param conn
	 * @param tableName
	 * @return HashMap mapping ITEM_ID to ITEM_HISTORY_ID
	 * @throws Exception
	 */
	private HashMap<Long, Long> getGeneratedItemHistoryIdMap(Connection conn, String tableName) throws Exception {
		HashMap<Long, Long> pltItemHistoryIdMap = new HashMap<Long, Long>();
		long anItemId;
		long aHistoryId;
		PreparedStatement genSt = null; 
		ResultSet genRs = null;
		String sql;
		
		try {
			// read generated item history IDs
			sql = "SELECT ITEM_ID, ITEM_HISTORY_ID from " + tableName;
			genSt = conn.prepareStatement(sql);
			genRs = genSt.executeQuery();
			while (genRs.next()) {
				anItemId = genRs.getLong(1);
				aHistoryId = genRs.getLong(2);
				// If an ITEM_ID repeats, the last row read wins.
				pltItemHistoryIdMap.put(new Long(anItemId), new Long(aHistoryId));
			}

			genRs.close();
			genSt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (genRs != null)
					genRs.close();
			} catch (Exception e) {
				//ignore
			}
			try {
				if (genSt != null)
					genSt.close();
			} catch (Exception e) {
				//ignore
			}
		}
		return pltItemHistoryIdMap;
	}

	private void checkUpdatesInSnapshot(HashMap<Long, Long> pltUpdatedItemIdMap, HashMap<Long, Long> pltItemIdMap, Long masterRepoId,
										Connection conn) throws Exception {
		PreparedStatement snapSt = null; 
		ResultSet snapRs = null;
		long anItemId;

		try {
			
			// The VALUES list is built only when there is at least one update, so it is never
			// empty. If two PLT IDs share an item ID, itemIdPltIdMap keeps only the last one.
			if (pltUpdatedItemIdMap != null && pltUpdatedItemIdMap.size() > 0) {
				// make sure updates in the update list have Item Ids that are in the snapshot table
				HashMap<Long, Long> itemIdPltIdMap = new HashMap<Long, Long>();
				ArrayList<Long> pltIdsToRemoveList = new ArrayList<Long>();
				
				String values = "(VALUES";
				boolean first = true;
				Iterator<Long> iter = pltUpdatedItemIdMap.keySet().iterator();
				while (iter.hasNext()) {
					Long pltId = iter.next();
					Long itemId = pltUpdatedItemIdMap.get(pltId);
					itemIdPltIdMap.put(itemId, pltId);
					if (first)
						first = false;
					else
						values += ",";
					// Item IDs are appended as numbers, so the list reads "(VALUES(500),(501))
					// V(Item_Id) ".
					values += "(" + itemId.longValue() + ")";
				}
				values += ") V(Item_Id) ";
				
				
				// The EXCEPT keeps only the listed item IDs that have no row in this repository's
				// snapshot table. Example: updates {10→500, 11→501} and a snapshot holding 500
				// give 501, so PLT 11 moves from the update map to the insert map as 11→501.
				String snapSql = "SELECT ITEM_ID from " + values + "EXCEPT SELECT Item_ID from " + "B_SNAPSHOT_" + masterRepoId.longValue();
				snapSt = conn.prepareStatement(snapSql);
				snapRs = snapSt.executeQuery();
				while (snapRs.next()) {
					// NOT in the snapshot table, need to remove from the updated list
					anItemId = snapRs.getLong(1);
					
					Long thisPltId = itemIdPltIdMap.get(anItemId);
					pltIdsToRemoveList.add(thisPltId);
					
					// add to insert list as well
					pltItemIdMap.put(thisPltId, new Long(anItemId));
				}

				snapRs.close();
				snapSt.close();
				
				// Removals wait until the result set is fully read, so the update map is not
				// changed while it is still in use for this check.
				if (pltIdsToRemoveList != null && pltIdsToRemoveList.size() > 0) {
					Iterator<Long> pltIter = pltIdsToRemoveList.iterator();
					while (pltIter.hasNext()) {
						Long aPlt = pltIter.next();
						pltUpdatedItemIdMap.remove(aPlt);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (snapRs != null)
					snapRs.close();
			} catch (Exception e) {
				//ignore
			}

			try {
				if (snapSt != null)
					snapSt.close();
			} catch (Exception e) {
				//ignore
			}
		}
	}

	/**
	 * Invoke <code>executeBatch()</code> on the input <code>PreparedStatement</code> with support for retry.
	 *
	 * @param st
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st) throws Exception {
		// clear() resets the retry state before each attempt, so isLastRetry() reflects only that
		// attempt.
		DBRetryInfo retry = new DBRetryInfo(logger);

		while (true) {
			retry.clear();
			executeBatchWithRetry(st, retry);
			if (!retry.isLastRetry()) {
				logger.info("Database deadlocked, retry executeBatch");
				Thread.sleep(retry.getInterval());
				continue;
			}
			break;
		}
	}

	/**
	 * Invoke <code>executeBatch()</code> on the input <code>PreparedStatement</code>
	 * and record the number of retry attempts so that call <code>executeBatch()</code> can be re-tried if necessary.
	 *
	 * @param st
	 * @param retry
	 * @throws Exception
	 */
	private void executeBatchWithRetry(PreparedStatement st, DBRetryInfo retry) throws Exception {
		try {
			st.executeBatch();
		} catch (Exception e) {
			// This records in retry whether the failure can be retried. The exception is still
			// rethrown to the caller.
			retry.isRetryNeeded(e, "executeBatchWithRetry");
			logger.fine("ERROR: executeBatchWithRetry: exception: " + e.getMessage());
			throw e;
		}
	}

	/*
	 * Invoke DAM events and external function for each inserted item.
	 */
	private void doInsertTriggers(ArrayList<Long> pltIdList, HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache,
								HashMap<Long, Long> pltItemIdMap, boolean triggerExternalFunction, String masterRepoName, Long batchId, Session session,
								Connection conn) throws Exception {
		logger.log(Level.INFO, "Enter");
		
		// handle the new records first
		Iterator<Long> pltIdIter = pltIdList.iterator();
		while (pltIdIter.hasNext()) {
			Long pltId = pltIdIter.next();
			Long newItemId = pltItemIdMap.get(pltId);
			
			// PLT IDs with no generated item ID are skipped, so only rows actually inserted fire
			// triggers.
			if (newItemId != null) {
				ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);
				try {
					/* fire off DAM modified events if any */
					if (itemList != null) {
						Iterator<CustomRepositoryItem> criIter = itemList.iterator();
						while (criIter.hasNext()) {
							CustomRepositoryItem cri = criIter.next();
							// The new item ID is set before the DAM event so the event and the
							// external function see it. The second argument, true, marks these as
							// inserts.
							cri.setItemId(newItemId);
							Long itemId = cri.getItemId();
							repositoryItemFacade.handleDAMMasterEvent(cri, true, bsession, session, conn);

							/* invoke any additional logic for this import */
							if (triggerExternalFunction) {
								// Inserts have no history ID, so it is passed as null.
								CustomItemId cid = new CustomItemId(itemId, null);
								try {
									int createOrUpdate = 0;
									MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository( cri.getRepositoryId(), bsession);
									logger.info("The value of cri.getRepositoryId() in doInsertTriggers() is - " + cri.getRepositoryId());
									repositoryItemFacade.invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
								} catch (Exception fe) {
									logger.log(Level.SEVERE,
											  env.getMessageByLocale("catalog.error.syncIn", bsession, "calling trigger failed for item: ") + cid.getItemId() + " history id:" + cid.getItemHistoryId());
								}
							}
						}
					}
				} catch (Exception ee) {
					logger.log(Level.SEVERE,	env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
				}
			}
		}
		logger.log(Level.INFO, "Exit");
	}

	/*
	 * Invoke DAM events and external function for each updated item.
	 */
	private void doUpdateTriggers(ArrayList<Long> pltIdList, HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache,
								HashMap<Long, Long> pltUpdatedItemIdMap, HashMap<Long, Long> itemItemHistoryIdMap,
								boolean triggerExternalFunction, String masterRepoName, Long batchId, Session session,
								Connection conn) throws Exception {
		logger.log(Level.INFO, "Enter");
		
		if (pltUpdatedItemIdMap != null && pltUpdatedItemIdMap.size() > 0) {		
			// now handle the updated records
			Iterator<Long> updIter = pltUpdatedItemIdMap.keySet().iterator();
			while (updIter.hasNext()) {
				Long pltId = updIter.next();

				try {
					ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);
	
					/* fire off DAM modified events if any */
					if (itemList != null) {
						Iterator<CustomRepositoryItem> criIter = itemList.iterator();
						while (criIter.hasNext()) {
							CustomRepositoryItem cri = criIter.next();
							Long itemId = cri.getItemId();
							// The flag false marks these as updates, where doInsertTriggers passes
							// true.
							repositoryItemFacade.handleDAMMasterEvent(cri, false, bsession, session, conn);
							
							/* invoke any additional logic for this import */
							if (triggerExternalFunction) {
								// The history ID is null when the item has no row in the history
								// map.
								Long historyId = itemItemHistoryIdMap.get(itemId);
								CustomItemId cid = new CustomItemId(itemId, historyId);
								try {
									// Updates pass 1 here, where inserts pass 0.
									int createOrUpdate = 1;
									MasterRepositoryObject masterRepObj = repositoryFacade.getMasterRepository( cri.getRepositoryId(), bsession);
									logger.info("The value of cri.getRepositoryId() in doUpdateTriggers() is - " + cri.getRepositoryId());
									repositoryItemFacade.invokeExternalFunction(masterRepObj, cid, createOrUpdate, null, bsession);
								} catch (Exception fe) {
									logger.log(Level.SEVERE,
											  env.getMessageByLocale("catalog.error.syncIn", bsession, "calling trigger failed for item: ") + cid.getItemId() + " history id:" + cid.getItemHistoryId());
								}
							}
						}
					}
				} catch (Exception ee) {
					logger.log(Level.SEVERE,	env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
				}
			}
		}
		logger.log(Level.INFO, "Exit");
	}	

	/*
	 * This will go and do the sql insert or update into snapshot and then run the triggers.
	 */
	private void doSnapshotAndTriggers(MasterDetailObject mdo,
			Long jobId, Long batchId, Connection conn, 
			ArrayList<Long> pltIdList, HashMap<Long, ArrayList<CustomRepositoryItem>> itemCache, HashMap<Long, Long> pltUpdatedItemIdMap,
			boolean triggerExternalFunction, BimportConfigDetail icd, BimportConfig ic, 
			HashMap<Long, HashMap<Long, ParentValueInfo>> parentAutoGenValueMap, 
			String autoSeqColName, String taxNodeToStore, Long savedSetId, Session session) throws Exception
	{		
		HashMap<Long, Object> snapshotColumnDataMap = new HashMap<Long, Object>(500);
		HashMap<String, String> snapColumnDataMap = new HashMap<String, String>(500);
		HashMap<String, String> keyValueColumnDataMap = new HashMap<String, String>(100);
		HashMap<String, String> keyValueRestrictedNameMap = new HashMap<String, String>(100);
		HashMap<String, Long> keyValueColumnSeqMap = new HashMap<String, Long>(100);
		HashMap<String, String> languageColDataMap = new HashMap<String, String>(100);
		
		Long masterRepoId = mdo.getMasterRepository().getMasterRepositoryId();
		String masterRepoName = mdo.getMasterRepository().getName();
		String parentRepoName = SyncInJobSetting.getInstance().getParentRepoName(jobId);
	
		//
		// variables for syncIn result purposes
		//
		boolean shouldMakeSIROentry = false;
		// The status recorded on every result entry, "OK" unless configured.
		String syncInResultOkStatus = env.getConfig("sync.in.result.validateInput.status.ok", "OK");
		ArrayList<PreparedStatement> siroUpdatePKstList = null;
		PreparedStatement siroInsertSt = null;
		PreparedStatement savedSetSt = null;
		PreparedStatement snapSt = null;
		Long icdId = null;
		
		long timeQuery0 = System.currentTimeMillis();
		long timeQuery5 = 0l;
		try
		{
			// result entries are only made when the import config covers more than one repository
			if(icd != null && icd.getImportConfigDetailId() != null && getNumImportConfigRepos(ic) > 1)
			{
				icdId = icd.getImportConfigDetailId();
				shouldMakeSIROentry = true;
				siroUpdatePKstList = constructSiroUpdatePKstList(conn);
				siroInsertSt = constructSiroInsertSt(conn);
			}

			StringBuilder sb1 = new StringBuilder();
			// For example, jobId 12 and batchId 3 give B_SYNCIN_BATCH_12_3. It maps each pltId to
			// the item id generated for that batch.
			sb1.append("B_SYNCIN_BATCH").append("_").append(jobId.longValue()).append("_").append(batchId.longValue());
			String generatedItemIdTableName = sb1.toString();
			 
			HashMap<Long, Long> pltItemIdMap =	getGeneratedItemIdMap(conn, generatedItemIdTableName);
			long timeQuery1 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time1=" + timeQuery1 + "ms");

			StringBuilder sb2 = new StringBuilder();
			sb2.append("B_SYNCIN_BATCH_HISTORY").append("_").append(jobId.longValue()).append("_").append(batchId.longValue());
			String generatedItemHistoryIdTableName = sb2.toString();
			 
			// Maps item ids to history ids. Only the update triggers use it.
			HashMap<Long, Long> itemItemHistoryIdMap =	getGeneratedItemHistoryIdMap(conn, generatedItemHistoryIdTableName);
			long timeQuery2 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time2=" + timeQuery2 + "ms");
			
			long timeQuery3 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time3=" + timeQuery3 + "ms");
			
			//
			// Prepare to insert data into snapshot
			//
			List<BrepositoryFmtAttrMapping> snapshotFmtAttrMappingList = repositoryFacade.getMasterRepoRelationalColumns(masterRepoId, bsession);
			MasterRepositoryObject mro=repositoryFacade.getMasterRepository(masterRepoId, bsession);
			HashMap<Long, Long> snapColPositionMap = new HashMap<Long, Long>();
			
			// Fills snapColPositionMap with each column's parameter position. The merge values for
			// every item are bound through that map.
			String snapSql = repositoryItemFacade.composeSnapshotMergeSQL(mro, snapshotFmtAttrMappingList, snapColPositionMap);
			snapSt=conn.prepareStatement(snapSql);
			
			boolean anyInserts = false, anyUpdates = false;

			boolean needPublishItemTopicMsgFlag = false;
			if(env.isAmpqItemTopicMsgEnabled())
			{
				// Publishing applies to every repository when the "allrepositories" key is
				// present, and otherwise only to repositories named in the map.
				if(env.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories")!=null || env.getAmpqItemStoreTopicMsgRepoNameMap().get(mro.getMasterRepository().getName())!=null)
				{
					needPublishItemTopicMsgFlag = true;
				}
			}
			RecordMsgDetailObj recordMsgDetailObj = null;
			ArrayList<RecordMsgDetailObj> recordMsgDetailObjList = new ArrayList<RecordMsgDetailObj>();

			for(Long pltId: pltIdList)
			{
				//
				// if dealing with saved set, prepare its statement once
				//
				if(savedSetId != null && savedSetSt == null)
				{
					savedSetSt = constructSavedSetForInsertsSt(conn);
				}

				Long newItemId = pltItemIdMap.get(pltId);

				// A pltId with no row in the generated-id table is not an insert and is skipped
				// here. Updates come only from the keys of pltUpdatedItemIdMap.
				if(newItemId != null)
				{
					anyInserts = true;
					ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);

					// Failures are caught per pltId, so one bad record does not stop the batch.
					// Rows already added to a batch for that pltId stay in it.
					try
					{
						if(itemList != null)
						{
							for (CustomRepositoryItem cri : itemList)
							{
								snapshotColumnDataMap.clear();
								snapColumnDataMap.clear(); 
								keyValueColumnDataMap.clear();
								keyValueRestrictedNameMap.clear();
								keyValueColumnSeqMap.clear();
								languageColDataMap.clear();
								
								// Every item cached under one pltId gets the same generated id.
								// The cached item is changed in place, so doInsertTriggers later
								// sees the new id.
								cri.setItemId(newItemId);
								Long itemId=cri.getItemId();
														
								String attrData =cri.getAttrData();

								//
								// register the new item in the saved set
								//
								if(savedSetId != null)
								{
									savedSetSt.setLong(1, savedSetId);
									savedSetSt.setLong(2, itemId);
									savedSetSt.addBatch();
								}

								//
								// Also get list of keyValue mapping
								//
								ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryItemFacade.getSnapshotKeyValueList(mdo, cri, bsession, session);

								// set up maps between columns and attr data
								repositoryItemFacade.setupSnapshotDataMaps(attrData, itemId, masterRepoId, 
										snapshotFmtAttrMappingList, repositoryFacade, snapColumnDataMap, languageColDataMap,
										keyValueFmtAttrMappingList, keyValueColumnDataMap, keyValueRestrictedNameMap, keyValueColumnSeqMap, 
										mro, conn, bsession);

								//
								// now validate.
								//
								logger.log(Level.FINE, "ready to validate: " + itemId);
								// The returned map replaces the working map, so the clear() at the
								// top of the next item acts on the map that validateSnapshotData
								// returned.
								snapshotColumnDataMap = repositoryItemFacade.validateSnapshotData(itemId, masterRepoId, snapColumnDataMap, snapshotFmtAttrMappingList, bsession);

								// Inserts bind the newly generated id. The update pass binds the
								// item's existing id instead.
								repositoryItemFacade.setSnapshotMergeStatementValues(newItemId, snapSt, snapshotColumnDataMap, snapColPositionMap, mro, keyValueColumnDataMap, keyValueColumnSeqMap);
								snapSt.addBatch();

								//
								// language rows
								//
								repositoryItemFacade.performSnapshotLanguageInsert(itemId, mro.getMasterRepository(), bsession, session, languageColDataMap, conn);

								// Key-value rows go to their own table only when the repository
								// does not keep them in the snapshot key-value column. Otherwise
								// they reach the merge through keyValueColumnDataMap.
								if (!mro.getUseSnapshotKeyValueColumn() && keyValueColumnDataMap != null && keyValueColumnDataMap.size()>0) {
									// key value rows
									repositoryItemFacade.performSnapshotKeyValueInsert(itemId, mro.getMasterRepository(), bsession, session, keyValueColumnDataMap, keyValueRestrictedNameMap, 
											keyValueColumnSeqMap, conn);
								}

								// prepare message details to be published
								if (needPublishItemTopicMsgFlag)
								{
									// Errors while building a message are logged only, so the
									// snapshot rows are unaffected.
									try
									{
										if(env.isAmpqItemStoreTopicMsgIncludeDataInd())
										{
											recordMsgDetailObj = new RecordMsgDetailObj(itemId.toString(), attrData);
											recordMsgDetailObjList.add(recordMsgDetailObj);
											if(cri.getRecordState()!=null)
											{
												recordMsgDetailObj.setRecordState(cri.getRecordState().toString());
											}
											if(cri.getProductionState()!=null)
											{
												recordMsgDetailObj.setProductionState(cri.getProductionState().toString());
											}
											if(cri.getWorkflowState()!=null)
											{
												recordMsgDetailObj.setWorkflowState(cri.getWorkflowState().toString());
											}
											// Unlike the state and datetime fields, these values
											// are converted without a null check.
											recordMsgDetailObj.setGlobalInd(String.valueOf(cri.getGlobalInd()));
											recordMsgDetailObj.setCreatedBy(String.valueOf(cri.getCreatedBy()));
											if(cri.getCreationDatetime()!=null)
											{
												recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(cri.getCreationDatetime().getTime()));
											}
											recordMsgDetailObj.setAttrLastUpdateBy(String.valueOf(cri.getAttrLastUpdateBy()));
											if(cri.getAttrLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(cri.getAttrLastUpdateDatetime().getTime()));
											}
											recordMsgDetailObj.setLastUpdateBy(String.valueOf(cri.getLastUpdateBy()));
											if(cri.getLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(cri.getLastUpdateDatetime().getTime()));
											}
										}
										else
										{
											// only the item id is sent in the message
											recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
											recordMsgDetailObjList.add(recordMsgDetailObj);
										}
									}
									catch(Exception ex)
									{
										logger.severe(ex);
									}
								}
							} // end inner for loop

							long timeQuery4 = System.currentTimeMillis() - timeQuery0;
							logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time4=" + timeQuery4 + "ms");

							// make the SYNCIN result entry if needed.
							if(shouldMakeSIROentry)
							{
								SyncInResultObject siro=null;
								// A positive import order takes parent info from the in-memory
								// parentAutoGenValueMap. Otherwise it is looked up through the
								// connection by parent repository name.
								if (icd.getImportOrderNum()!=null && icd.getImportOrderNum().intValue()>0)
								{
									siro=syncInConfigSetParentItemInfo(jobId, pltId, parentAutoGenValueMap);
								}
								else
								{
									siro = syncInConfigGetParentItemInfo(jobId, pltId, parentRepoName, conn);
								}								
								// All items of this pltId are recorded together under one INSERT
								// entry.
								makeSyncInResultEntry(conn, itemList, jobId, pltId, "INSERT", autoSeqColName, syncInResultOkStatus, 
										null, masterRepoName, icdId, taxNodeToStore, siro, priKeyNames, null, siroUpdatePKstList, siroInsertSt);
							}
							
							timeQuery5 = System.currentTimeMillis() - timeQuery0;
							logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time5=" + timeQuery5 + "ms");
						}
					}
					catch (Exception ee)
					{
						logger.log(Level.SEVERE,env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
					}
				}
			} // end outer for loop

			if (needPublishItemTopicMsgFlag)
			{
				// publish once at the end
				try
				{
					int msgBatchSize = env.getAmpqItemPromoteTopicMsgBatchSize();
					// The batch size is capped at the message count. For example, a configured 100
					// with 30 messages sends 30. An empty list passes 0.
					if(msgBatchSize>recordMsgDetailObjList.size())
					{
						msgBatchSize = recordMsgDetailObjList.size();
					}
					// The first argument is 0 for the insert pass and 1 for the update pass.
					publishSyncInItemTopicMsg(0, mro.getMasterRepository(), msgBatchSize, recordMsgDetailObjList, bsession);
				}
				catch(Exception ex)
				{
					logger.severe(ex);
				}
			}
			
			long timeQuery6 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time6=" + timeQuery6 + "ms");
			
			// after loop inserting, then execute batch and do trigger
			if(anyInserts)
			{
				executeBatchWithRetry(snapSt);
			}
			// Commits even when nothing was inserted.
			conn.commit();
			
			long timeQuery7 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time7=" + timeQuery7 + "ms");
			
			long timeQuery6a = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time6a=" + timeQuery6a + "ms");

			//
			// execute any saved set rows if added
			//
			if(savedSetSt != null)
			{
				executeBatchWithRetry(savedSetSt);
				// Also closed again in finally, which has no effect once it is closed.
				savedSetSt.close();
			}
			conn.commit();
			
			long timeQuery7a = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time7a=" + timeQuery7a + "ms");
			
			// Triggers run only after the snapshot and saved-set rows are committed, so a trigger
			// failure does not undo them.
			doInsertTriggers(pltIdList, itemCache, pltItemIdMap, triggerExternalFunction, masterRepoName, batchId, session, conn);
			
			// Emptied so the update pass publishes only the messages it builds itself.
			if (recordMsgDetailObjList!=null)
			{
				recordMsgDetailObjList.clear();
			}
			
			if(pltUpdatedItemIdMap != null && pltUpdatedItemIdMap.size() > 0)
			{
				// Only the keys are used here. The item ids come from the cached items themselves.
				for(Long pltId: pltUpdatedItemIdMap.keySet())
				{
					try
					{
						// now do the snapshot updates
						ArrayList<CustomRepositoryItem> itemList = itemCache.get(pltId);
						if(itemList != null)
						{
							// anyUpdates is set only when at least one updated pltId has cached
							// items, so the update batch runs only in that case.
							anyUpdates = true;
							for (CustomRepositoryItem cri : itemList)
							{
								Long itemId = cri.getItemId();
								String attrData =cri.getAttrData();

								snapshotColumnDataMap.clear();
								snapColumnDataMap.clear(); 
								keyValueColumnDataMap.clear();
								keyValueRestrictedNameMap.clear();
								keyValueColumnSeqMap.clear();
								languageColDataMap.clear();

								//
								// Also get list of keyValue mapping
								//
								ArrayList<BrepositoryFmtAttrMapping> keyValueFmtAttrMappingList = repositoryItemFacade.getSnapshotKeyValueList(mdo, cri, bsession, session);
								// set up maps between columns and attr data
								repositoryItemFacade.setupSnapshotDataMaps(attrData, itemId, masterRepoId, 
										snapshotFmtAttrMappingList, repositoryFacade, snapColumnDataMap, languageColDataMap,
										keyValueFmtAttrMappingList, keyValueColumnDataMap, keyValueRestrictedNameMap, keyValueColumnSeqMap, 
										mro, conn, bsession);

								//
								// now validate.
								//
								logger.log(Level.FINE, "ready to validate: " + itemId);
								snapshotColumnDataMap = repositoryItemFacade.validateSnapshotData(itemId, masterRepoId, snapColumnDataMap, snapshotFmtAttrMappingList, bsession);

								repositoryItemFacade.setSnapshotMergeStatementValues(itemId, snapSt, snapshotColumnDataMap, snapColPositionMap, mro, keyValueColumnDataMap, keyValueColumnSeqMap);
								snapSt.addBatch();

								//
								// language rows
								//
								repositoryItemFacade.performSnapshotLanguageInsert(itemId, mro.getMasterRepository(), bsession, session, languageColDataMap, conn);

								if (!mro.getUseSnapshotKeyValueColumn() && keyValueColumnDataMap != null && keyValueColumnDataMap.size()>0) {
									// key value rows
									repositoryItemFacade.performSnapshotKeyValueInsert(itemId, mro.getMasterRepository(), bsession, session, keyValueColumnDataMap, keyValueRestrictedNameMap, 
											keyValueColumnSeqMap, conn);
								}

								// prepare message details to be published
								if (needPublishItemTopicMsgFlag)
								{
									try
									{
										if(env.isAmpqItemStoreTopicMsgIncludeDataInd())
										{
											recordMsgDetailObj = new RecordMsgDetailObj(itemId.toString(), attrData);
											recordMsgDetailObjList.add(recordMsgDetailObj);
											if(cri.getRecordState()!=null)
											{
												recordMsgDetailObj.setRecordState(cri.getRecordState().toString());
											}
											if(cri.getProductionState()!=null)
											{
												recordMsgDetailObj.setProductionState(cri.getProductionState().toString());
											}
											if(cri.getWorkflowState()!=null)
											{
												recordMsgDetailObj.setWorkflowState(cri.getWorkflowState().toString());
											}
											recordMsgDetailObj.setGlobalInd(String.valueOf(cri.getGlobalInd()));
											recordMsgDetailObj.setCreatedBy(String.valueOf(cri.getCreatedBy()));
											if(cri.getCreationDatetime()!=null)
											{
												recordMsgDetailObj.setCreationDatetimeMillis(String.valueOf(cri.getCreationDatetime().getTime()));
											}
											recordMsgDetailObj.setAttrLastUpdateBy(String.valueOf(cri.getAttrLastUpdateBy()));
											if(cri.getAttrLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setAttrLastUpdateDatetimeMillis(String.valueOf(cri.getAttrLastUpdateDatetime().getTime()));
											}
											recordMsgDetailObj.setLastUpdateBy(String.valueOf(cri.getLastUpdateBy()));
											if(cri.getLastUpdateDatetime()!=null)
											{
												recordMsgDetailObj.setLastUpdateDatetimeMillis(String.valueOf(cri.getLastUpdateDatetime().getTime()));
											}
										}
										else
										{
											// only the item id is sent in the message
											recordMsgDetailObj = new RecordMsgDetailObj(String.valueOf(itemId), "");
											recordMsgDetailObjList.add(recordMsgDetailObj);
										}
									}
									catch(Exception ex)
									{
										logger.severe(ex);
									}
								}
							} // end inner for loop

							// make the SYNCIN result entry if needed.
							if(shouldMakeSIROentry)
							{
								SyncInResultObject siro=null;
								if (icd.getImportOrderNum()!=null && icd.getImportOrderNum().intValue()>0)
								{
									siro=syncInConfigSetParentItemInfo(jobId, pltId, parentAutoGenValueMap);
								}
								else
								{
									siro = syncInConfigGetParentItemInfo(jobId, pltId, parentRepoName, conn);
								}
								// Same as the insert pass, but recorded as UPDATE.
								makeSyncInResultEntry(conn, itemList, jobId, pltId, "UPDATE", autoSeqColName, syncInResultOkStatus, 
										null, masterRepoName, icdId, taxNodeToStore, siro, priKeyNames, null, siroUpdatePKstList, siroInsertSt);
							}
						}						
					}
					catch (Exception ee)
					{
						logger.log(Level.SEVERE, env.getMessageByLocale("catalog.error.syncIn", bsession, "error processing item. batchId: ") + batchId + ". " + ee.getMessage());
					}
				} // end outer for loop

				if (needPublishItemTopicMsgFlag)
				{
					// publish once at the end
					try
					{
						int msgBatchSize = env.getAmpqItemPromoteTopicMsgBatchSize();
						if(msgBatchSize>recordMsgDetailObjList.size())
						{
							msgBatchSize = recordMsgDetailObjList.size();
						}
						publishSyncInItemTopicMsg(1, mro.getMasterRepository(), msgBatchSize, recordMsgDetailObjList, bsession);
					}
					catch(Exception ex)
					{
						logger.severe(ex);
					}
				}
			}

			if(anyUpdates)
			{
				executeBatchWithRetry(snapSt);
			}
			conn.commit();
			
			// Closing a statement that is already closed has no effect under JDBC, so the second
			// close in finally is harmless.
			if (snapSt!=null)
			{
				snapSt.close();
			}
			
			long timeQuery8 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time8=" + timeQuery8 + "ms");


			doUpdateTriggers(pltIdList, itemCache, pltUpdatedItemIdMap, itemItemHistoryIdMap, triggerExternalFunction, masterRepoName, batchId, session, conn);
			
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			// check and close synIn result entry if needed.
			if(siroUpdatePKstList!=null)
			{
				// Assumes the list from constructSiroUpdatePKstList holds at least five entries; a
				// shorter list makes get() throw here. Each statement is flushed and committed on
				// its own, so a failure in one is logged and the rest are still written.
				for (int ii=0;ii<5;ii++)
				{
					PreparedStatement pkSt= siroUpdatePKstList.get(ii);
					if (pkSt!=null && !pkSt.isClosed())
					{
						try
						{
							executeBatchWithRetry(pkSt);
							conn.commit();
						}
						catch(Exception e)
						{
							logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
						}	
						finally
						{
							pkSt.close();
						}
					}
				}
				// siroInsertSt and siroUpdatePKstList are set in the same branch, so checking the
				// list decides whether the insert statement is flushed too. Since this runs in
				// finally, result rows are written even when the main body threw.
				try
				{
					executeBatchWithRetry(siroInsertSt);
					conn.commit();
				}
				catch(Exception e)
				{
					logger.log(Level.INFO, "\texecute batch error = " + e.getMessage());
				}					
				finally
				{
					siroInsertSt.close();
				}
			}
			try
			{
				if (snapSt!=null)
				{
					snapSt.close();
				}
			}
			catch(Exception e)
			{
				
			}			
			
			try
			{
				if (savedSetSt!=null)
				{
					savedSetSt.close();
				}
			}
			catch(Exception e)
			{
				
			}
			long timeQuery9 = System.currentTimeMillis() - timeQuery0;
			logger.log(Level.FINEST, "\tEnter batchId=" + batchId + "; query time9=" + timeQuery9 + "ms");
		}
		
	}

	/**
	 * Maps each item's platform item id to its repository item id. Items without an item id are
	 * skipped, and a repeated platform id keeps the last item id.
	 */
	private void addToUpdatedItemList(HashMap<Long, Long> pltUpdatedItemIdMap, ArrayList<CustomRepositoryItem> createdItemList) {
		if (pltUpdatedItemIdMap == null || createdItemList == null) {
			return;
		} 
		
		Iterator<CustomRepositoryItem> iter = createdItemList.iterator();
		while (iter.hasNext()) {
			CustomRepositoryItem cri = iter.next();
			if (cri.getItemId() != null) {
				pltUpdatedItemIdMap.put(cri.getPltItemId(), cri.getItemId());
			}
		}
	}

	/**
	 * A repository with no entry in the map counts as not create-only.
	 */
	private Boolean getCreateOnlyValue(HashMap<Long, Boolean> createOnlyMap, Long repositoryId) {
		Boolean retVal = null;
		
		retVal = createOnlyMap.get(repositoryId);
		if (retVal == null) {
			retVal = new Boolean(false);
		}
		
		return retVal;
	}

	/**
	 * The options are written back after the flag is set, so the flag is stored for this job.
	 */
	private static void setShouldProduceErrorFile(Long jobId) throws Exception{
		ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
		importOptions.setShouldProduceExportOfErrors(true);
		SyncInJobSetting.getInstance().setImportOptions(jobId, importOptions);
	}

	/**
	 * Produces text like " A = 1; B = 2", in the map's iteration order, which HashMap does not
	 * define. A null map gives an empty string.
	 */
	private static String composeSummaryFieldsString(HashMap<String, SummaryFormatAttrValue> summaryFieldsMap) throws Exception{
		String summaryFieldsStr = "";
		boolean first = true;
		
		if (summaryFieldsMap == null) {
			return summaryFieldsStr;
		}
		Iterator<String> iter = summaryFieldsMap.keySet().iterator();
		
		while (iter.hasNext()) {
			if (first) {
				first = false;
			}else {
				summaryFieldsStr += ";";				
			}
			String key = iter.next();
			SummaryFormatAttrValue sfav = summaryFieldsMap.get(key);
			summaryFieldsStr += " " + sfav.getDisplayName() + " = " + sfav.getValue();	
		}
		return summaryFieldsStr;
	}

	/**
	 * Each item adds " Existing Item: <owner attr name> = <owner value>; <summary fields>". Every
	 * item must carry a value under the owner attribute's F_ key.
	 */
	private static String constructNotOwnerDetailsMsg(ArrayList<CustomRepositoryItem> itemList, MasterDetailObject mdo) throws Exception{
		String msg = "";
		
		if (itemList == null || itemList.size() <= 0) {
			return msg;
		}
		
		Iterator<CustomRepositoryItem> iter = itemList.iterator();
		while (iter.hasNext()) {
			CustomRepositoryItem item = iter.next();
			String ownerFmtAttrKey = "F_" + mdo.getOwnerFmtAttr().getFormatAttrId().intValue();
			String ownerFmtAttrName = mdo.getOwnerFmtAttr().getName();
			CustomFormatAttrValue cfav = item.getItemMap().get(ownerFmtAttrKey);
			String ownerFmtAttrValue = cfav.getValue();
			String summaryFieldsStr = composeSummaryFieldsString(item.getSummaryFieldsMap());			
			msg += " Existing Item: " + ownerFmtAttrName + " = " + ownerFmtAttrValue + "; " + summaryFieldsStr;			
		}
		
		return msg;
	}

	private static String composeSourceString(Long jobId, HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues, BimportConfigDetail icd, long pltId, Connection conn) throws Exception {
		HashMap<Long, String> colPositionToFNameMap = null;
		String sourceStr = "";

		if (icd != null) {
			sourceStr = SyncInResultObject.getSourceDataForRow(conn, jobId, pltId );
		}
		// Falls back to rebuilding the row from key values when no import config is given or the
		// stored source data is null or empty. The null map makes the callee load the job's own
		// position map.
		if ( sourceStr == null || sourceStr.length() == 0) {
			sourceStr = composeSourceString(jobId, priKeyValues, nonPriKeyValues, colPositionToFNameMap, icd);
		}
		return sourceStr;
	}

	private static String getMapValueAtPosition(HashMap<?, ?> colPositionToFNameMap, int i, BimportConfigDetail icd) throws Exception{
		String retValue = null;
		if (colPositionToFNameMap == null) {
			return retValue;
		}
		
		// the map keys may be either Long or String positions
		Iterator<?> iter1 = colPositionToFNameMap.keySet().iterator();
		// The key type is taken from the first key only, so every key in the map must share that
		// type.
		Object keyObj = iter1.next();
		if (keyObj instanceof Long) {
			retValue = (String) colPositionToFNameMap.get(new Long(i));
		} else if (keyObj instanceof String) {
			retValue = (String) colPositionToFNameMap.get(new String(i + ""));
		}
		if (retValue != null && retValue.length() > 0) {
			// A mapped name that is not already an F_ name is matched case-insensitively against
			// source column names and replaced by "F_" plus that column's format attribute id. If
			// several columns match, the last match wins.
			if (!retValue.startsWith("F_") && icd != null && icd.getBimportConfigColumns() != null) {
				Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
				while (iter.hasNext()) {
					BimportConfigColumn col = iter.next();
					if (col.getSourceColumnName() != null && col.getSourceColumnName().equalsIgnoreCase(retValue)) {
						retValue = "F_" + col.getBformatAttr().getFormatAttrId().intValue();
					}
				}
			}
		}
		
		return retValue;
	}

	private static String composeSourceString(Long jobId, HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues, HashMap<Long, String> colPositionToFNameMap, BimportConfigDetail icd) throws Exception {
		String retValue = "";
		
		if (colPositionToFNameMap == null) {
			colPositionToFNameMap = SyncInJobSetting.getInstance().getColPositionToFNameMap(jobId);
		}
		
		if (colPositionToFNameMap != null) {
			int mapSize = colPositionToFNameMap.size();
			
			int highestPosition = findHighestPosition(colPositionToFNameMap);
			int numDone = 0;
			int i = 1;
			String	fName;
			// Positions run from 1 to the highest key, and a comma is added before every position
			// after the first, even where no name is mapped. For example, {1:F_10, 3:F_12} with
			// values a and c gives "a,,c". The loop stops early once every mapped name has been
			// written.
			while (numDone < mapSize && i <= highestPosition) {
				if (i > 1) {
					retValue += ",";
				}
				fName = getMapValueAtPosition(colPositionToFNameMap, i, icd);
				if (fName != null) {
					if (priKeyValues.containsKey(fName)) {
						retValue += priKeyValues.get(fName);
					} else {
						retValue += nonPriKeyValues.get(fName);
					}
					numDone++;
				} 
				i++;	
			}
		} 
		
		return retValue;
	}

	private static int findHighestPosition(HashMap<?, ?> colPositionToFNameMap) throws Exception{
		// The result is never below 1, even for an empty or null map. String keys must parse as
		// numbers, and keys of any other type count as 0.
		int retNum = 1;
		if (colPositionToFNameMap != null) {
			Iterator<?> iter = colPositionToFNameMap.keySet().iterator();
			while (iter.hasNext()) {
				Object keyObj = iter.next();
				int value = 0;
				if (keyObj instanceof Long) {
					value = ((Long)keyObj).intValue();
				} else if (keyObj instanceof String) {
					Long keyLong = new Long((String)keyObj);
					value = keyLong.intValue();
				}
				if (value > retNum) {
					retNum = value;
				}
			}
			return retNum;
		} 
		
		return retNum;
	}

	private static boolean isNullSequenceToBeGenerated(HashMap<Long,String> priKeyNames, MasterDetailObject mdo) throws Exception{
		boolean retValue = false;
		
		// True only for a single primary key stored at position 1 whose format attribute generates
		// a sequence.
		if (priKeyNames != null && priKeyNames.size() == 1) {
			String priKeyName = priKeyNames.get(new Long(1));
			
			BformatAttr fa = fmtAttrManager.getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(priKeyName));
			if (EPIMUtility.isSeqGenFormatAttr(fa)) {
				retValue = true;
			}
		}
		
		return retValue;
	}

	/**
	 * Writes one result entry per item. A null list writes nothing.
	 */
	private static void makeSyncInResultEntry(Connection conn, ArrayList<CustomRepositoryItem> createdItemList, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames, HashMap<String, String> priKeyValues) throws Exception {
		if (createdItemList == null) {
			return;
		}
		Iterator<CustomRepositoryItem> it = createdItemList.iterator();
		while (it.hasNext()) {
			CustomRepositoryItem returnedItem = it.next();
			makeSyncInResultEntry(conn, returnedItem, jobId, pltId, actionStr, autoSeqColName, status, msg, repoName, icdId, taxNode, siro, priKeyNames, priKeyValues);
		}		
	}

	/**
	 * Collects the item's value for each primary key name. Names the item lacks are left out
	 * instead of being stored as null.
	 */
	private static HashMap<String, String> setPriKeyValues(HashMap<Long,String> priKeyNames, CustomRepositoryItem item) throws Exception{
		HashMap<String, String> priKeyValues = new HashMap<String, String>();
		if (priKeyNames == null || item == null) {
			return priKeyValues;
		}
		
		Iterator<Long> priKeyIter = priKeyNames.keySet().iterator();
		while (priKeyIter.hasNext()) {
			Long colNum = priKeyIter.next();
			String colName = priKeyNames.get(colNum);
			HashMap<String, CustomFormatAttrValue> thisItemMap = item.getItemMap();
			CustomFormatAttrValue cfav = thisItemMap.get(colName);
			if (cfav != null) {
				priKeyValues.put(colName,cfav.getValue());
			}
		}
		return priKeyValues;
	}

	private static void makeSyncInResultEntry(Connection conn, ArrayList<CustomRepositoryItem> createdItemList, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames, HashMap<String, String> priKeyValues, ArrayList<PreparedStatement> siroUpdatePKstList, PreparedStatement insertSt) throws Exception {
		if (createdItemList == null) {
			return;
		}
		Iterator<CustomRepositoryItem> it = createdItemList.iterator();
		while (it.hasNext()) {
			CustomRepositoryItem returnedItem = it.next();
			// priKeyValues is filled from the first item only, then reused for every later item
			// because it is no longer null. Each per-item call still refills null or "null" values
			// from its own item.
			if (priKeyValues == null) {
				priKeyValues = setPriKeyValues(priKeyNames, returnedItem);
			}
			makeSyncInResultEntry(conn, returnedItem, jobId, pltId, actionStr, autoSeqColName, status, msg, repoName, icdId, taxNode, siro, priKeyNames, priKeyValues, siroUpdatePKstList, insertSt);
		}		
	}

	private static void makeSyncInResultEntry(Connection conn, CustomRepositoryItem item, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames, HashMap<String, String> priKeyValues) throws Exception {
		String sourceData = null;
		Long parentItemId = null;

		String parentRepoName = SyncInJobSetting.getInstance().getParentRepoName(jobId);
		String parentItemAutoSequenceNum = null;
		if (parentRepoName != null) {
			parentItemId = siro.getParentItemId();
			parentItemAutoSequenceNum = siro.getParentItemAutoSequenceNum();
		}
		
		// The parent item details are read before this check, but a null item produces no result
		// entry.
		if (item == null) {
			return;
		}
					
		priKeyValues = updatePriKeyValuesMap(item, priKeyValues, autoSeqColName);

		String pk1 = null;
		String pk2 = null;
		String pk3 = null;
		String pk4 = null;
		String pk5 = null;
		// Only key positions 1 to 5 are recorded, and any higher position is ignored.
		if (priKeyNames != null) {
			Iterator<Long> iter = priKeyNames.keySet().iterator();
			while (iter.hasNext()) {
				Long num = iter.next();
				String fName = priKeyNames.get(num);
				String value = priKeyValues.get(fName);
				if (num.intValue() == 1) {
					pk1 = value;
				} else if (num.intValue() == 2) {
					pk2 = value;
				} else if (num.intValue() == 3) {
					pk3 = value;
				} else if (num.intValue() == 4) {
					pk4 = value;
				} else if (num.intValue() == 5) {
					pk5 = value;
				} 	
			}
		}
		
		// The auto-sequence column fills its primary key slot only when that slot is still null or
		// empty after the named keys are placed. The format attribute must exist for this column.
		if (autoSeqColName != null) {
			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(autoSeqColName);
			if (fa.getPkeySeqNum() != null) {
				String value = priKeyValues.get(autoSeqColName);
				if (fa.getPkeySeqNum().intValue() == 1 && (pk1 == null || pk1.length() == 0)) {
					pk1 = value;
				} else if (fa.getPkeySeqNum().intValue() == 2 && (pk2 == null || pk2.length() == 0) ) {
					pk2 = value;
				} else if (fa.getPkeySeqNum().intValue() == 3 && (pk3 == null || pk3.length() == 0) ) {
					pk3 = value;
				} else if (fa.getPkeySeqNum().intValue() == 4 && (pk4 == null || pk4.length() == 0) ) {
					pk4 = value;
				} else if (fa.getPkeySeqNum().intValue() == 5 && (pk5 == null || pk5.length() == 0) ) {
					pk5 = value;
				} 
			}
		}
		
		EPIMUtility.addSyncInResultEntry(conn, jobId, pltId, actionStr, item.getItemId(), getAutoGeneratedValue(item, autoSeqColName), parentItemId, parentItemAutoSequenceNum, status, msg, sourceData, repoName, icdId, taxNode, pk1, pk2, pk3, pk4, pk5, false);
	}

	private static void makeSyncInResultEntry(Connection conn, CustomRepositoryItem item, Long jobId, long pltId, String actionStr, String autoSeqColName, String status, String msg, String repoName, Long icdId, String taxNode, SyncInResultObject siro, HashMap<Long,String> priKeyNames, HashMap<String, String> priKeyValues, ArrayList<PreparedStatement> siroUpdatePKstList, PreparedStatement insertSt) throws Exception {
		String sourceData = null;
		Long parentItemId = null;
		
		String parentRepoName = SyncInJobSetting.getInstance().getParentRepoName(jobId);
		
		String parentItemAutoSequenceNum = null;
		if (parentRepoName != null) {
			parentItemId = siro.getParentItemId();
			parentItemAutoSequenceNum = siro.getParentItemAutoSequenceNum();
		}
		
		if (item == null) {
			return;
		}
		
		priKeyValues = updatePriKeyValuesMap(item, priKeyValues, autoSeqColName);

		String pk1 = null;
		String pk2 = null;
		String pk3 = null;
		String pk4 = null;
		String pk5 = null;
		if (priKeyNames != null) {
			Iterator<Long> iter = priKeyNames.keySet().iterator();
			while (iter.hasNext()) {
				Long num = iter.next();
				String fName = priKeyNames.get(num);
				String value = priKeyValues.get(fName);
				if (num.intValue() == 1) {
					pk1 = value;
				} else if (num.intValue() == 2) {
					pk2 = value;
				} else if (num.intValue() == 3) {
					pk3 = value;
				} else if (num.intValue() == 4) {
					pk4 = value;
				} else if (num.intValue() == 5) {
					pk5 = value;
				} 	
			}
		}
		
		if (autoSeqColName != null) {
			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(autoSeqColName);
			if (fa.getPkeySeqNum() != null) {
				String value = priKeyValues.get(autoSeqColName);
				if (fa.getPkeySeqNum().intValue() == 1 && (pk1 == null || pk1.length() == 0)) {
					pk1 = value;
				} else if (fa.getPkeySeqNum().intValue() == 2 && (pk2 == null || pk2.length() == 0) ) {
					pk2 = value;
				} else if (fa.getPkeySeqNum().intValue() == 3 && (pk3 == null || pk3.length() == 0) ) {
					pk3 = value;
				} else if (fa.getPkeySeqNum().intValue() == 4 && (pk4 == null || pk4.length() == 0) ) {
					pk4 = value;
				} else if (fa.getPkeySeqNum().intValue() == 5 && (pk5 == null || pk5.length() == 0) ) {
					pk5 = value;
				} 
			}
		}
		
		// Same steps as the variant without statements, except that the caller's prepared
		// statements are passed through to addSyncInResultEntry.
		EPIMUtility.addSyncInResultEntry(conn, jobId, pltId, actionStr, item.getItemId(), getAutoGeneratedValue(item, autoSeqColName), parentItemId, parentItemAutoSequenceNum, status, msg, sourceData, repoName, icdId, taxNode, pk1, pk2, pk3, pk4, pk5, false, siroUpdatePKstList, insertSt);
	}

	private static HashMap<String, String> updatePriKeyValuesMap(CustomRepositoryItem item, HashMap<String, String> priKeyValues, String autoSeqColName)
																																										throws Exception {
		//if any value is missing (null) take it from the item.		
		HashMap<String, String> updatedValues = new HashMap<String, String>();
		if (priKeyValues != null) {
			Iterator<String> iter = priKeyValues.keySet().iterator();
			while (iter.hasNext()) {
				String fName = iter.next();
				String value = priKeyValues.get(fName);
				if (value == null || value.equalsIgnoreCase("null")) {
					CustomFormatAttrValue cfav = item.getItemMap().get(fName);
					if (cfav != null) {
						value = cfav.getValue();
					}
				}
				updatedValues.put(fName, value);
			}
		}
		
		//get the autoGenNumValue
		if (autoSeqColName != null) {
			CustomFormatAttrValue formatAttrValue = item.getItemMap().get(autoSeqColName);
			updatedValues.put(autoSeqColName, formatAttrValue.getValue());
		}
		return updatedValues;
	}

	private ArrayList<LinkViewObj> setupLinkedViewObjList(
			HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, Bsession bsession)
			throws Exception {

		ArrayList<LinkViewObj> returnList = new ArrayList<LinkViewObj>();

		logger.log(Level.INFO, "Enter");

		// A null or empty map yields an empty list. Otherwise there is one entry per link
		// relationship, in HashMap key order.
		if (linkedViewCols != null && linkedViewCols.size() > 0) {
			Iterator<Long> iter = linkedViewCols.keySet().iterator();
			while (iter.hasNext()) {
				Long linkRelationshipId = iter.next();

				BlinkRelationship linkRelationship = repositoryLinkFacade
						.getLinkRelationship(linkRelationshipId, true, bsession);
				// first get the link child repository
				Iterator<?> baIter = linkRelationship.getBlinkChildRepositories()
						.iterator();
				// Only the first child repository of the relationship is used.
				BlinkChildRepository linkChildRepository = (BlinkChildRepository) baIter
						.next();
				BmasterRepository childRep = linkChildRepository
						.getBmasterRepository();

				MasterRepositoryObject childMro = repositoryFacade
						.getMasterRepository(childRep.getRepositoryId(), bsession);

				//check for subTypeCode on the linked relationship
				BformatAttr attrNameFmtAttr = null;
				BformatAttr attrValueFmtAttr = null;
				// sub type "0" links via attribute name / attribute value pairs
				if (linkRelationship.getSubTypeCode() != null && 
						linkRelationship.getSubTypeCode().equals("0")) {
					// special function 13: attribute name attribute
					attrNameFmtAttr = repositoryDataFacade
							.findSpecialFunctionFmtAttr(childMro, 13L);
					if (attrNameFmtAttr == null) {
						String str = "No attribute has been defined as the Attribte Name attribute for Repository: "
								+ childMro.getMasterRepository().getName();
						logger.log(Level.SEVERE, str);
						Object[] vargs = { str };
						throw new CatalogException("catalog.syncIn",
								"catalog.error.syncIn", vargs, bsession);
					}
		
					// special function 14: attribute value attribute
					attrValueFmtAttr = repositoryDataFacade
							.findSpecialFunctionFmtAttr(childMro, 14L);
					if (attrValueFmtAttr == null) {
						String str = "No attribute has been defined as the Attribte Value attribute for Repository: "
								+ childMro.getMasterRepository().getName();
						logger.log(Level.SEVERE, str);
						Object[] vargs = { str };
						throw new CatalogException("catalog.syncIn",
								"catalog.error.syncIn", vargs, bsession);
					}
				}

				LinkViewObj lvo = new LinkViewObj(linkRelationship, childRep,
						childMro, attrNameFmtAttr, attrValueFmtAttr);

				returnList.add(lvo);
			}
		}

		logger.log(Level.INFO, "Exit ");
		return returnList;
	}

    /**
     * Returns the first entry whose link relationship id matches by intValue. Returns null for a
     * null or empty list or when nothing matches.
     */
    private static LinkViewObj getLinkViewObjFromList(ArrayList<LinkViewObj> lvoList, Long linkRelId) throws Exception {
        LinkViewObj lvo = null;

        boolean done = false;
        if ((lvoList != null) && (lvoList.size() > 0)) {
            Iterator<LinkViewObj> iter = lvoList.iterator();
            while ((iter.hasNext()) && (!done)) {
                LinkViewObj obj = iter.next();
                if (obj.linkRel.getLinkRelationshipId().intValue() == linkRelId.intValue()) {
                    done = true;
                    lvo = obj;
                }
            }
        }
        return lvo;
    }

    /**
     * For each link relationship in linkedViewCols that starts at repObj1, sends
     * extended-attribute links (sub type "0") and regular links to their handlers. Nothing happens
     * when linkedViewObjList is null or empty, and every key of linkedViewCols needs a matching
     * entry there.
     */
    private void handleLinkedViewData(BmasterRepository repObj1, ArrayList<Long> createdItemIdList, long pltId, HashMap<String,String> priKeyValues,
        HashMap<Long,ArrayList<BviewColumn>> linkedViewCols, ArrayList<LinkViewObj> linkedViewObjList, String taxNode,
        SyncInInfo oldSyncInInfo, Bsession bsession1, boolean allowEventHandler, Session session, Connection conn) throws Exception {

        logger.log(Level.INFO,"Enter: repository: " + repObj1.getName() + " priKeyValues = " + priKeyValues.toString());

        if ((linkedViewObjList != null) && (linkedViewObjList.size() > 0)) {
            Iterator<Long> iter = linkedViewCols.keySet().iterator();
            while (iter.hasNext()) {
                Long linkRelationshipId = iter.next();
                LinkViewObj lvo = getLinkViewObjFromList(linkedViewObjList, linkRelationshipId);

                // Only continue if the link is for the current repository
                if (repObj1.getMasterRepositoryId().intValue() == lvo.linkRel.getBmasterRepository().getMasterRepositoryId().intValue()) {
                    logger.log(Level.INFO,"Processing link relationship " + lvo.linkRel.getName());
                    ArrayList<BviewColumn> viewCols = linkedViewCols.get(linkRelationshipId);

                    // Sub type "0" marks an extended attribute view link
                    if ((lvo.linkRel.getSubTypeCode() != null) && (lvo.linkRel.getSubTypeCode().equals("0"))) {
                        // If taxNode not passed, try to get it from oldSyncInInfo
                        String taxonomyNode = taxNode;
                        if ((taxNode == null) || (taxNode.length() == 0)) {
                            taxonomyNode = oldSyncInInfo.taxNodeValue;
                        }
                        handleExtendedAttrViewData(pltId, createdItemIdList, priKeyValues, viewCols, lvo, taxonomyNode, oldSyncInInfo, bsession1,
                            allowEventHandler, session, conn);
                    }
                    else {
                        handleRegularViewData(pltId, createdItemIdList, priKeyValues, viewCols, lvo, linkedViewCols, linkedViewObjList,
                            oldSyncInInfo, bsession1, allowEventHandler, session, conn);
                    }
                }
            }
        }

        logger.log(Level.INFO,"Exit ");
    }

    /**
     * Builds "SELECT c1, c2 FROM <view> WHERE ID = ?" and appends each selected column name to
     * viewColsUsed in select order, which is the list later used to read the result set. The view
     * name comes from the first column added, so all columns are expected to belong to one view.
     */
    private static String constructLinkedDataSql(ArrayList<BviewColumn> viewCols, HashMap<String,BviewColumn> viewColMap, ArrayList<String> viewColsUsed) throws Exception {
        String sql = "SELECT ";
        String viewName = "";
        boolean first = true;
        boolean extAttrValueDone = false;

        if ((viewCols != null) && (viewCols.size() > 0)) {
            Iterator<BviewColumn> iter = viewCols.iterator();
            while (iter.hasNext()) {
                BviewColumn viewCol = iter.next();

                // Check to see if this is the dummy function that represents extended attribute values
                if ((viewCol.getBformatAttr() != null) && (viewCol.getBformatAttr().getSpecialFunctionInd() != null) &&
                    (viewCol.getBformatAttr().getSpecialFunctionInd().intValue() == 14L)) {

                    // There may be more than one of these columns, but the 'Attribute_Value' columns are only added once
                    if (!extAttrValueDone) {
                        // Add all columns that are for the Attribute_Value column
                        Iterator<String> viewColIter = viewColMap.keySet().iterator();
                        while (viewColIter.hasNext()) {
                            String viewColName = viewColIter.next();
                            // Prefix match: a column named ATTR_VALUE pulls in keys such as
                            // ATTR_VALUE_1 and ATTR_VALUE_2. Their order follows HashMap key
                            // iteration, and viewColsUsed records the order actually used.
                            if (viewColName.startsWith(viewCol.getName())) {
                                // extAttrValueDone is set only when a key matched, so a later
                                // special-function column is tried again if this one matched
                                // nothing.
                                extAttrValueDone = true;
                                if (first) {
                                    first = false;
                                    viewName = viewCol.getBview().getFqname();
                                }
                                else {
                                    sql = sql + ",";
                                }
                                sql = sql + viewColName;
                                viewColsUsed.add(viewColName);
                            }
                        }
                    }
                }
                else {
                    if (first) {
                        first = false;
                        viewName = viewCol.getBview().getFqname();
                    }
                    else {
                        sql = sql + ", ";
                    }
                    sql = sql + viewCol.getName();
                    viewColsUsed.add(viewCol.getName());
                }
            }
            sql = sql + " FROM " + viewName + " WHERE ID = ?";
            return sql;
        }

        // With no view columns, only the bare "SELECT " prefix is returned and viewColsUsed stays
        // unchanged.
        return sql;
    }

    /**
     * Every row is read into the same map, so with several rows the last row's values win. No
     * rows, or null viewCols, give an empty map.
     */
    private static HashMap<String,String> retrieveLinkedDataValues(ResultSet rs, ArrayList<String> viewCols) throws Exception {
        HashMap<String,String> resultMap = new HashMap<String,String>();

        while (rs.next()) {
            if (viewCols != null) {
                Iterator<String> iter = viewCols.iterator();
                while (iter.hasNext()) {
                    String viewColName = iter.next();
                    String value = rs.getString(viewColName);
                    resultMap.put(viewColName, value);
                }
            }
        }

        return resultMap;
    }

    /**
     * Maps each key sequence number to a system field name. For example, format_attr_id 57 with
     * pkey_seq_num 2 gives {2 -> "F_57"}. The alternate-key query selects a constant 1 as the
     * sequence, so in that mode every row lands on key 1 and only the last one read is kept.
     */
    private static HashMap<Long,String> setUpPriKeyCols(Bview view, boolean useAlternateKeys, Connection conn) throws Exception {
        HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

        String fmtSql = "";
        if (useAlternateKeys) {
            fmtSql = "select format_attr_id, 1 from b_view_column where view_id = " + view.getViewId().intValue() + " and alternate_pkey_ind is not null and alternate_pkey_ind > 0";
        }
        else {
            fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr where profile_id = (select profile_id from b_master_repository where master_repository_id = (select master_repository_id from b_view where view_id = " + view.getViewId().intValue() + ")) and pkey_seq_num is not null and pkey_seq_num > 0";
        }

        PreparedStatement st1 = conn.prepareStatement(fmtSql);

        ResultSet rs = st1.executeQuery();
        while (rs.next()) {
            long fmtAttrId = rs.getLong(1);
            long pkSeqNum = rs.getLong(2);
            priKeyNames.put(new Long(pkSeqNum), "F_" + fmtAttrId);
        }
        if (rs != null) {
            rs.close();
        }
        st1.close();
        return priKeyNames;
    }

    /**
     * Same mapping as the view overload, read straight from the repository's profile without
     * alternate keys.
     */
    private static HashMap<Long,String> setUpPriKeyCols(Long repoId, Connection conn) throws Exception {
        HashMap<Long,String> priKeyNames = new HashMap<Long,String>();

        String fmtSql = "select format_attr_id, pkey_seq_num from b_format_attr where profile_id = (select profile_id from b_master_repository where master_repository_id = " + repoId.intValue() + ") and pkey_seq_num is not null and pkey_seq_num > 0";

        PreparedStatement st1 = conn.prepareStatement(fmtSql);

        ResultSet rs = st1.executeQuery();
        while (rs.next()) {
            long fmtAttrId = rs.getLong(1);
            long pkSeqNum = rs.getLong(2);
            priKeyNames.put(new Long(pkSeqNum), "F_" + fmtAttrId);
        }
        if (rs != null) {
            rs.close();
        }
        st1.close();
        return priKeyNames;
    }

    /**
     * Finds the join condition whose parent attribute matches the attribute named by pkKey and
     * returns its child attribute as "F_<id>". Conditions without a parent attribute are skipped,
     * and "" means no match.
     */
    private static String getJoinFmtAttrSystemName(BlinkRelationship linkRelationship, String pkKey) throws Exception {
        String fName = "";

        Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
        boolean found = false;
        while ((joinIter.hasNext()) && (!found)) {
            BlinkJoinCondition ljc = joinIter.next();

            BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
            if (parentAttr != null) {
                String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
                if (parentFmtAttrId.equals(EPIMUtility.getFormatAttrIdStrFromFName(pkKey))) {
                    found = true;
                    fName = "F_" + ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
                }
            }
        }

        return fName;
    }

    /**
     * Null when the relationship has no join conditions.
     */
    private static BformatAttr getJoinFmtAttr(BlinkRelationship linkRelationship) throws Exception {
        BformatAttr retVal = null;

        // Returns the child attribute of the first join condition
        Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
        boolean found = false;
        while ((joinIter.hasNext()) && (!found)) {
            BlinkJoinCondition ljc = joinIter.next();
            BformatAttr childFa = ljc.getBformatAttrByChildFormatAttrId();
            retVal = childFa;
            found = true;
        }

        return retVal;
    }

    /**
     * Returns a new map and leaves the input unchanged. Null values are kept, and a null or empty
     * input gives an empty map.
     */
    private static HashMap<String,String> removeUnusedExtAttrColumns(HashMap<String,String> nonPriKeyValues) throws Exception {
        HashMap<String,String> returnMap = new HashMap<String,String>();

        if ((nonPriKeyValues != null) && (nonPriKeyValues.size() > 0)) {
            Iterator<String> iter = nonPriKeyValues.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = nonPriKeyValues.get(key);
                boolean addValue = true;

                // Do not include columns that are filled with "-UNUSED_COLUMN-"
                if ((value != null) && (value.equals("-UNUSED_COLUMN-"))) {
                    addValue = false;
                }

                if (addValue) {
                    returnMap.put(key, value);
                }
            }
        }

        return returnMap;
    }

    /**
     * Inserts or updates one child row in the linked repository for each extended-attribute value
     * column of item pltId that has data. Returns at once when viewCols is null or empty.
     */
    private void handleExtendedAttrViewData(long pltId, ArrayList<Long> createdItemIdList, HashMap<String,String> priKeyValues,
        ArrayList<BviewColumn> viewCols, LinkViewObj lvo, String taxNode, SyncInInfo oldSyncInInfo, Bsession bsession1,
        boolean allowEventHandler, Session session, Connection conn) throws Exception {

        logger.log(Level.INFO,"Enter: priKeyValues = " + priKeyValues.toString());

        if ((viewCols == null) || (viewCols.size() == 0)) {
            logger.log(Level.INFO,"ExtendedAttrViewData: viewCols is empty ");
            return;
        }

        // Column lists, SQL text and attribute lookups come from the per-job cache keyed by jobId,
        // not from viewCols. viewCols only decides whether anything runs.
        SyncInExtAttrViewInfo sieavi = SyncInJobSetting.getInstance().getSyncInExtAttrViewInfo(oldSyncInInfo.jobId);
        ArrayList<String> viewColsUsed = sieavi.getviewColsUsed();
        String linkedDataSql = sieavi.getLinkedDataSql();
        HashMap<String,String> colHeadingMap = sieavi.getColHeadingMap();
        HashMap<String,Long> colHeadingSeqMap = sieavi.getColHeadingSeqMap();
        String parentQuery = sieavi.getParentQuery();
        HashMap<String,String> metaDataMap = sieavi.getParentMetaDataMap();
        BformatAttr taxFA = sieavi.getTaxNodeFA();
        BformatAttr linkToParentIdFA = sieavi.getLinkToParentIdFA();
        BformatAttr taxonomyFA = sieavi.getTaxonomyNameFA();
        BformatAttr seqFA = sieavi.getSeqFA();
        BformatAttr extAttrNameFA = sieavi.getExtAttrNameFA();
        BformatAttr extAttrValueFA = sieavi.getExtAttrValueFA();
        HashMap<Long,String> newPriKeyNames = sieavi.getNewPriKeyNames();
        HashMap<String,String> newPriKeyValues = new HashMap<String,String>();  // throw away the main parent's priKeyValues
        HashMap<String,String> attrDefaultMap = sieavi.getAttrDefaultMap();
        String itemWhere = sieavi.getItemWhere();

        // Put in primary keys with empty strings as values
        Iterator<Long> iter = newPriKeyNames.keySet().iterator();
        while (iter.hasNext()) {
            Long key = iter.next();
            String value = newPriKeyNames.get(key);
            newPriKeyValues.put(value, "");
        }

        logger.log(Level.INFO,"ExtendedAttrViewData sql = " + linkedDataSql);

        PreparedStatement st = null;
        ResultSet rs = null;
        PreparedStatement parentSt = null;
        ResultSet parentRs = null;

        try {
            // Run the linked repository sql to get the extended attributes for this row from the parent repository item
            st = conn.prepareStatement(linkedDataSql);
            st.setLong(1, pltId);
            rs = st.executeQuery();
            HashMap<String,String> nonPriKeyValues = retrieveLinkedDataValues(rs, viewColsUsed);
            // Dropping the "-UNUSED_COLUMN-" entries matters below. dataIsThere treats a column
            // missing from this map as having no data, so no child row is written for it.
            nonPriKeyValues = removeUnusedExtAttrColumns(nonPriKeyValues);

            // Now add the values of the parent item's join columns
            Long createdItemId = createdItemIdList.get(0);  // parent should only have had one item
            parentSt = conn.prepareStatement(parentQuery);
            parentSt.setLong(1, createdItemId);
            parentRs = parentSt.executeQuery();
            if (parentRs != null) {
                while (parentRs.next()) {
                    // For each of the parent column names, get a name value pair and add to priKeyValues or nonPriKeyValues
                    Iterator<String> mdIter = metaDataMap.keySet().iterator();
                    while (mdIter.hasNext()) {
                        String parentColName = mdIter.next();
                        // Each parent column is translated through the link's join condition to
                        // the child field name. Fields with a positive key sequence become key
                        // values, and all others become plain values.
                        String parentValue = getResultSetValue(parentRs, parentColName, metaDataMap.get(parentColName));
                        String fName = getJoinFmtAttrSystemName(lvo.linkRel, parentColName);
                        int pkSeqNum = getPkSeqNum(fName, conn);
                        if (pkSeqNum > 0) {
                            newPriKeyValues.put(fName, parentValue);
                        }
                        else {
                            nonPriKeyValues.put(fName, parentValue);
                        }
                    }
                }
                parentRs.close();
            }

            parentSt.close();

            // Add the taxonomy node attribute
            String taxFName = "F_" + taxFA.getFormatAttrId().intValue();

            // The node is added as a key value only when its attribute has a key sequence of at
            // least 1. Otherwise it is only logged here, and the later filter puts it into the
            // count query instead.
            if ((taxFA.getPkeySeqNum() != null) && (taxFA.getPkeySeqNum().intValue() >= 1)) {
                newPriKeyValues.put(taxFName, taxNode);
            }
            else {
                String str = "Taxonomy Node attribute has not been defined as a primary key for repository: " +
                    lvo.childMro.getMasterRepository().getName();
                logger.log(Level.INFO,str);
            }

            // Add the taxonomy name attribute if needed
            String taxonomyFName = "";
            if (taxonomyFA != null) {
                taxonomyFName = "F_" + taxonomyFA.getFormatAttrId().intValue();

                // If it has been set as a PK, set it, otherwise don't add it as we don't want it set into other non-pk columns
                // potentially overwriting what the SI/config set there.
                if ((taxonomyFA.getPkeySeqNum() != null) && (taxonomyFA.getPkeySeqNum().intValue() > 0)) {
                    newPriKeyValues.put(taxonomyFName, oldSyncInInfo.getTaxonomyName());
                }
            }

            // If the seq attr has been added to the synchronization, put empty string in, so the value
            // in the columns is replaced by an empty string, rather than ignored.
            String seqFName = "";
            if (seqFA != null) {
                seqFName = "F_" + seqFA.getFormatAttrId().intValue();
                nonPriKeyValues.put(seqFName, "");
            }

            // Add the primary key for the external attribute name column
            String attrNamePKName = "PK_COL_" + lvo.attrNameFmtAttr.getPkeySeqNum().intValue();
            // Add the field names that will be used in the edit commands
            String attrNameFName = "F_" + lvo.attrNameFmtAttr.getFormatAttrId().intValue();
            String attrValueFName = "F_" + lvo.attrValueFmtAttr.getFormatAttrId().intValue();
            // First we are going to try to use query params, if there are tax node column
            boolean useQueryParams = true;
            boolean mustAddTaxNodeCol = true;
            int snapRepoId = lvo.childRep.getMasterRepositoryId().intValue();
            // Counts existing items in the child repository's snapshot table, restricted by the
            // cached item filter. For example, repository 12 queries B_SNAPSHOT_12.
            String sql = "SELECT count(ITEM_ID) from B_SNAPSHOT_" + snapRepoId + " WHERE " + itemWhere;
            // Then check if needed to add tax node column to where
            if (mustAddTaxNodeCol) {
                // If the taxonomy node is already a key with a non-empty value, it is reset to
                // taxNode. Otherwise the node is filtered in the SQL text with single quotes
                // doubled, so O'Brien becomes 'O''Brien'.
                String tmpVal = newPriKeyValues.get(taxFName);
                if ((tmpVal != null) && (tmpVal.length() > 0)) {
                    newPriKeyValues.put(taxFName, taxNode); // put it back in for use below
                }
                else {
                    sql = sql + " AND " + taxFName + " = '" + (taxNode == null ? null : taxNode.replace("'", "''")) + "'";
                }
            }

            syncInConfigClearPreviousTaxNodeExtended(taxNode, taxFA, linkToParentIdFA, newPriKeyValues, conn, lvo.childMro.getMasterRepository());

            // Empty exclusion list of non-extended attribute column names
            ArrayList<String> nonExtAttrColNames = new ArrayList<String>();

            SyncInInfo syncInInfo = new SyncInInfo(newPriKeyValues, newPriKeyNames, nonPriKeyValues,
                repositoryFacade.getMasterDetail(lvo.childRep.getMasterRepositoryId(), bsession1),
                lvo.childMro, lvo.childRep, oldSyncInInfo.basicInd, taxFName, oldSyncInInfo.taxNodeValue,
                oldSyncInInfo.mediaZipFileName, attrNamePKName, attrNameFName, attrValueFName, oldSyncInInfo.stateUpdateMsg,
                oldSyncInInfo.transId, oldSyncInInfo.msgId, oldSyncInInfo.itemSecurityList, nonExtAttrColNames, oldSyncInInfo.mediaAttrList,
                oldSyncInInfo.savedSetId, oldSyncInInfo.jobId, oldSyncInInfo.needToRetrieveItemSecurityList, oldSyncInInfo.overrideLocking, oldSyncInInfo.useAlternateKeys, oldSyncInInfo.keepValuesInd,
                conn, session);

            // Loop through each watched column and process values
            Iterator<String> attrIter = viewColsUsed.iterator();
            while (attrIter.hasNext()) {
                String viewCol = attrIter.next();

                // Only process extended attribute value columns
                if (isExtAttrValue(viewCol, conn)) {
                    String attrName = colHeadingMap.get(viewCol);
                    // The sequence field is overwritten per attribute from its heading's entry, so
                    // each written row carries its own sequence. With seqFA set, every heading
                    // must have an entry.
                    if (seqFA != null) {
                        Long seqNum = colHeadingSeqMap.get(attrName);
                        nonPriKeyValues.put(seqFName, seqNum.toString());
                    }

                    // Only continue with this row if there is data.  If keepValuesInd == 1, rows with an empty value are skipped.
                    if (dataIsThere(nonPriKeyValues, viewCol, syncInInfo.keepValuesInd)) {
                        // If extended attribute name column is a primary key, update in priKeyValues
                        if ((lvo.attrNameFmtAttr.getPkeySeqNum() != null) && (lvo.attrNameFmtAttr.getPkeySeqNum().intValue() > 0)) {
                            newPriKeyValues.put(attrNameFName, attrName);
                            // Resynchronize newPriKeyValues to syncInInfo
                            syncInInfo.setPriKeyValues(newPriKeyValues);
                        }

                        // Do the update by calling the routine that automatically decides whether to do an insert or update
                        doLinkedRepoUpdateOrInsert(sql, attrName, viewCol, syncInInfo, false, useQueryParams, allowEventHandler, attrDefaultMap, taxFA, extAttrNameFA, extAttrValueFA, pltId, lvo.childRep.getMasterRepositoryId());
                    }
                }
            }
        }
        catch (Exception ex) {
            // Any failure is logged and rethrown as CatalogException, with the original exception
            // as its cause.
            logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession1) + ex.getMessage());
            writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession1));
            throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", new Object[]{}, ex, bsession1);
        } finally {
            // An exception thrown while closing replaces any exception already leaving the try
            // block, so the caller then sees only the close failure.
            try {
                if (rs != null) {  rs.close(); }
                if (st != null) {  st.close(); }
                if (parentRs != null) {  parentRs.close(); }
                if (parentSt != null) {  parentSt.close(); }
            } catch (Exception e) {
                logger.log(Level.SEVERE,"EXCEPTION: " + e.getMessage());
                throw new CatalogException("catalog.syncIn","catalog.error.syncIn",new Object[] {}, e, bsession1);
            }
        }

        logger.log(Level.INFO,"Exit ");
    }

    /**
     * Null when the XML yields no object, the object has no data hash, or the key is absent. A
     * non-String value under the key fails the cast.
     */
    private static String getTaxonomyNameFromJob(Bjob thisJob) throws Exception {
        String returnVal = null;

        JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(thisJob.getAdditionalXmlData());
        if (jobXmlObj != null) {
            HashMap<String, ?> dataHash = jobXmlObj.getDataHash();
            if (dataHash != null) {
                returnVal = (String)dataHash.get("_EXTENDED_ATTR_TAX_NAME");
            }
        }

        return returnVal;
    }

    /**
     * A null or empty map means data is there for every column. A column absent from a non-empty
     * map has no data. A null or whitespace-only value counts as missing only when keepValuesInd
     * is 1. For example, "  " with keepValuesInd 0 returns true, so the blank value is written.
     */
    private static boolean dataIsThere(HashMap<String,String> nonPriKeyValues, String viewCol, int keepValuesInd) throws Exception {
        boolean returnVal = true;   // default to TRUE

        // If we have been passed in any non-primary-key values, then check if the current column provided has a value
        if ((nonPriKeyValues != null) && (nonPriKeyValues.size() > 0)) {
            // If the column does not exist in nonPriKeyValues, there is no data for it
            if (!nonPriKeyValues.keySet().contains(viewCol)) {
                returnVal = false;
            }
            else {
                // Get the current column's value.  If it is null or empty and keepValuesInd == 1, set to false.
                String val = nonPriKeyValues.get(viewCol);
                if (((val == null) || (val.trim().length() == 0)) && (keepValuesInd == 1)) {
                    returnVal = false;
                }
            }
        }

        return returnVal;
    }

	/**
	 * Collects the primary key values that are present in the non primary key values.
	 * @param newPriKeyNames
	 * @param nonPriKeyValues
	 * @return
	 */
	private static HashMap<String, String> locatePriKeyValuesInNonPriKeyValuesMap(HashMap<Long, String> newPriKeyNames, 
            HashMap<String, String> nonPriKeyValues) throws Exception {

		HashMap<String, String> returnPriKeyValues = new HashMap<String, String>();

		// A null key map or a null value map both return an empty map, never null.
		if (newPriKeyNames != null) {
			Iterator<Long> iter = newPriKeyNames.keySet().iterator();
			while (iter.hasNext()) {
				Long key = iter.next();
				String keyName = newPriKeyNames.get(key);
				String value = null;
				if (nonPriKeyValues != null) {
					value = nonPriKeyValues.get(keyName);
				}
				if (value != null) {
					returnPriKeyValues.put(keyName, value);
				}
			}
			return returnPriKeyValues;
		} else
			return returnPriKeyValues;
	}

	/**
     * 
     * @param pltId
     * @param createdItemIdList
     * @param priKeyValues
     * @param viewCols
     * @param lvo
     * @param linkedViewCols
     * @param linkedViewObjList
     * @param oldSyncInInfo
     * @param bsession
     * @param allowEventHandler
     * @param session
     * @param conn
     * @throws Exception
     */
	private void handleRegularViewData(
			long pltId, 
			ArrayList<Long> createdItemIdList, 
			HashMap<String, String> priKeyValues, 
			ArrayList<BviewColumn> viewCols, 
			LinkViewObj lvo,
			HashMap<Long, ArrayList<BviewColumn>> linkedViewCols, 
			ArrayList<LinkViewObj> linkedViewObjList, 
			SyncInInfo oldSyncInInfo, Bsession bsession,
			boolean allowEventHandler, Session session, Connection conn) throws Exception {

		logger.log(Level.INFO, "Enter: priKeyValues = " + priKeyValues.toString() + " createdItemIdList = " + createdItemIdList.toString());

		boolean useAlternateKeys = false;
		
		ArrayList<String> nonExtAttrColNames = new ArrayList<String>();

		HashMap<String, BviewColumn> viewColMap = new HashMap<String, BviewColumn>();
		Bview thisView = null;
				
		Iterator<BviewColumn> vIter = viewCols.iterator();
		while (vIter.hasNext()) {
			BviewColumn vc = vIter.next();
			// One column with an alternate key indicator above zero switches the whole view to
			// alternate keys. thisView ends up as the Bview of the last column, and an empty
			// viewCols leaves it null.
			if (vc.getAlternatePkeyInd() != null && vc.getAlternatePkeyInd() > 0) {
				useAlternateKeys = true;
			}
			viewColMap.put(vc.getName(), vc);
			
			nonExtAttrColNames.add(vc.getName());
			
			thisView = vc.getBview();
		}

		ArrayList<String> viewColsUsed = new ArrayList<String>();
		
		String sql = constructLinkedDataSql(viewCols, viewColMap, viewColsUsed);
		logger.log(Level.INFO, "RegularViewData sql = " + sql);
		
		PreparedStatement st = null;
		PreparedStatement parentSt = null;
		ResultSet rs = null;
		ResultSet parentRs = null;

		try {

			st = conn.prepareStatement(sql);
			st.setLong(1, pltId);

			rs = st.executeQuery();

			HashMap<String, String> nonPriKeyValues = retrieveLinkedDataValues(rs, viewColsUsed);

			HashMap<Long, String> newPriKeyNames = new HashMap<Long, String>();
			HashMap<String, String> newPriKeyValues = new HashMap<String, String>();

			newPriKeyNames = setUpPriKeyCols(thisView, useAlternateKeys, conn);

			Iterator<Long> iter = newPriKeyNames.keySet().iterator();

			while (iter.hasNext()) {
				Long key = iter.next();
				String value = newPriKeyNames.get(key);
                newPriKeyValues.put(value, "");
			}

			// This replaces the map filled just above. A key name with no value in nonPriKeyValues
			// is absent from the result, not mapped to an empty string.
			newPriKeyValues = locatePriKeyValuesInNonPriKeyValuesMap(newPriKeyNames, nonPriKeyValues);

			HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();

			// Only the first id in createdItemIdList is used. An empty list throws
			// IndexOutOfBoundsException here, inside the try, so it surfaces as a
			// CatalogException.
			String parentQuery = constructParentPriKeyQuery(lvo.linkRel, createdItemIdList);
			parentSt = conn.prepareStatement(parentQuery);
			parentRs = parentSt.executeQuery();

			if (parentRs != null) {
				HashMap<String, String> metaDataMap = getResultSetMetaDataMap(parentRs);
				// Each parent join column is sorted by its sequence number in the child. A number
				// above zero makes it a child key, added to both key maps; anything else is kept
				// as a plain value. Both maps are keyed by name, so a later row overwrites an
				// earlier one.
				while (parentRs.next()) {
					Iterator<String> mdIter = metaDataMap.keySet().iterator();
					while (mdIter.hasNext()) {
						String parentColName = mdIter.next();
						String parentValue = getResultSetValue(parentRs, parentColName, metaDataMap.get(parentColName));
						String fName = getJoinFmtAttrSystemName(lvo.linkRel, parentColName);
						int pkSeqNum = getPkSeqNum(fName, conn);
						if (pkSeqNum > 0) {
							newPriKeyValues.put(fName, parentValue);
							newPriKeyNames.put(new Long(pkSeqNum), fName);
						} else {
							nonPriKeyValues.put(fName, parentValue);
						}
					}
				}

				//Close parent resources
				if (parentRs != null)
					parentRs.close();
			}
			//Close parent resources
		    if (parentSt != null)
			    parentSt.close();

			//formulate the item where from primary keys
		    String itemWhere = constructItemPKeyWhere(newPriKeyNames, true);

		    // The count statement is handed on with one unbound "?" per key and no values bound
		    // here.
		    sql = "SELECT count(*) from B_SNAPSHOT_" + lvo.childRep.getMasterRepositoryId().intValue() + " WHERE " + itemWhere;

			String taxNode = null;

			String attrNameFName = null;
			String attrNamePKName = null;
			String attrValueFName = null;

			SyncInInfo syncInInfo = new SyncInInfo(newPriKeyValues,
					                               newPriKeyNames,
					                               nonPriKeyValues,
					                               repositoryFacade.getMasterDetail(lvo.childRep.getMasterRepositoryId(), bsession),
					                               lvo.childMro,
					                               lvo.childRep, 
					                               oldSyncInInfo.basicInd, 
					                               oldSyncInInfo.taxNodeColName,
					                               oldSyncInInfo.taxNodeValue, 
					                               oldSyncInInfo.mediaZipFileName, 
					                               attrNamePKName,
					                               attrNameFName, 
					                               attrValueFName,
					                               oldSyncInInfo.stateUpdateMsg, 
					                               oldSyncInInfo.transId, 
					                               oldSyncInInfo.msgId,
					                               oldSyncInInfo.itemSecurityList, 
					                               nonExtAttrColNames,
					                               oldSyncInInfo.mediaAttrList, 
					                               oldSyncInInfo.savedSetId,
					                               oldSyncInInfo.jobId, 
					                               oldSyncInInfo.needToRetrieveItemSecurityList,
					                               oldSyncInInfo.overrideLocking, 
					                               oldSyncInInfo.useAlternateKeys, 
					                               oldSyncInInfo.keepValuesInd,
					                               conn, session);

			HashMap<String, String> attrDefaultMap = initializeAttrDefaultValues(lvo.childRep.getRepositoryId(),
			                                                                     attrDefaultOverrideMap,
					                                                             syncInHistoryVO.getBjob().getJobId(),
					                                                             conn, bsession);

			Long itemId = doLinkedRepoUpdateOrInsert(sql, null, null, syncInInfo, useAlternateKeys, true,
					                                 allowEventHandler, attrDefaultMap, null, null, null, pltId, lvo.childRep.getRepositoryId());			

			// Linked views are only walked when the update or insert returned an item. The new
			// item id becomes the parent for that level.
			if (itemId != null) {
				ArrayList<Long> newCreatedItemIdList = new ArrayList<Long>();
				newCreatedItemIdList.add(new Long(itemId.longValue()));
				handleLinkedViewData(lvo.childRep, newCreatedItemIdList, pltId, syncInInfo.priKeyValues, linkedViewCols,
			                         linkedViewObjList, taxNode, syncInInfo, bsession, allowEventHandler, session, conn);
			} 
		} catch (Exception ex) {
			// Every failure is logged and written to the sync log, then rethrown as
			// CatalogException with the original as its cause.
			logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
			writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession));
			Object[] vargs = {};
			throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (st != null)
					st.close();
				// The parent result set and statement may already be closed in the try. Closing a
				// closed JDBC object again has no effect.
				if (parentRs != null)
					parentRs.close();
				if (parentSt != null)
					parentSt.close();
			} catch (Exception ex) {
				logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
				Object[] vargs = {};
				throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
			}
		}

		logger.log(Level.INFO, "Exit ");
	}

	/**
	 * 
	 * @param rs
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, String> getResultSetMetaDataMap(ResultSet rs) throws Exception {
		HashMap<String, String> metaDataMap = new HashMap<String, String>();
		ResultSetMetaData md = rs.getMetaData();
		int numAttrs = md.getColumnCount();
		for (int i = 1; i <= numAttrs; i++) {
			// The map is keyed by column name, so two columns with the same name keep only the
			// type of the later one.
			String attrName = md.getColumnName(i);
			int dataType = md.getColumnType(i);
			String dataTypeStr = DataAccessHelper.constructDataType(dataType);
			metaDataMap.put(attrName, dataTypeStr);
		}
		return metaDataMap;
	}

	/**
	 * 
	 * @param rs
	 * @param colName
	 * @param dataType
	 * @return
	 * @throws Exception
	 */
	private static String getResultSetValue(ResultSet rs, String colName, String dataType) throws Exception {
		String value = "";
		if (dataType.equalsIgnoreCase("BIGINT")
				|| dataType.equalsIgnoreCase("DECIMAL")
				|| dataType.equalsIgnoreCase("INTEGER")
				|| dataType.equalsIgnoreCase("SMALLINT")) {
			// Numeric columns, DECIMAL included, are read with getInt, so a SQL NULL comes back as
			// "0". Other types keep null for SQL NULL.
			int val = rs.getInt(colName);
			value = new Integer(val).toString(); 
		} else {
			value = rs.getString(colName);
		}
		return value;
	}

	/**
	 * 
	 * @param linkRelationship
	 * @param parentMetaDataMap
	 * @return
	 * @throws Exception
	 */
	private static String constructParentPriKeyQuery(BlinkRelationship linkRelationship, HashMap<String, String> parentMetaDataMap) throws Exception {
		
		String query = "";
		
		boolean first = true;
		
		String parentPriKeySelect = "";
		
		//Construct query from join conditions
		Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
		while (joinIter.hasNext()) {
			BlinkJoinCondition ljc = joinIter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			// Join conditions without a parent attribute add nothing. If none has one, the select
			// list is empty.
			if (parentAttr != null) {
				String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
				if (first) {
					first = false;
				} else {
					parentPriKeySelect += ", ";
				}
				parentPriKeySelect += "F_" + parentFmtAttrId;
				// The parent key columns and their data types are put into the caller's
				// parentMetaDataMap, not a fresh one. The single "?" for ITEM_ID is bound by the
				// caller.
				parentMetaDataMap.put("F_" + parentFmtAttrId,  parentAttr.getDataType());
			 }
		}

		String parentSnapshot = "B_SNAPSHOT_" +
		linkRelationship.getBmasterRepository()
		.getMasterRepositoryId().intValue();
		
		query = "select " + parentPriKeySelect + " from " + parentSnapshot + 
		               " WHERE ITEM_ID = ?";
		return query;
	}

	/**
	 * 
	 * @param linkRelationship
	 * @param createdItemIdList
	 * @return
	 * @throws Exception
	 */
	private static String constructParentPriKeyQuery(BlinkRelationship linkRelationship, ArrayList<Long> createdItemIdList) throws Exception {
		
		String query = "";
		
		boolean first = true;
		
		String parentPriKeySelect = "";
		
		//Construct query from join conditions
		Iterator<BlinkJoinCondition> joinIter = linkRelationship.getBlinkJoinConditions().iterator();
		while (joinIter.hasNext()) {
			BlinkJoinCondition ljc = joinIter.next();
			BformatAttr parentAttr = ljc.getBformatAttrByParentFormatAttrId();
			if (parentAttr != null) {
				String parentFmtAttrId = parentAttr.getFormatAttrId().toString();
				if (first) {
					first = false;
				} else {
					parentPriKeySelect += ", ";
				}
				parentPriKeySelect += "F_" + parentFmtAttrId;
			} 
		}

		String parentSnapshot = "B_SNAPSHOT_" +
		linkRelationship.getBmasterRepository()
		.getMasterRepositoryId().intValue();
		
		query = "select " + parentPriKeySelect + " from " + parentSnapshot + 
		               " WHERE ITEM_ID = " + createdItemIdList.get(0); 
		return query;
	}

	/**
	 * 
	 * @param conn
	 * @param repObj
	 * @return
	 * @throws Exception
	 */
	private static ArrayList<String> initializeMediaAttrList(Connection conn, BmasterRepository repObj) throws Exception {

		ArrayList<String> mediaAttrList = new ArrayList<String>();

		String sql = "SELECT format_attr_id, data_type from B_FORMAT_ATTR WHERE PROFILE_ID = " + 
             "(SELECT PROFILE_ID from B_MASTER_REPOSITORY WHERE MASTER_REPOSITORY_ID = " + repObj.getMasterRepositoryId().intValue() + ")";

        PreparedStatement st = conn.prepareStatement(sql);

        ResultSet rs = st.executeQuery();

        String dataType = "";
        int attrId = 0;
        while (rs.next()) {
            attrId = rs.getInt(1);
            dataType = rs.getString(2);
            // The comparison is exact and case sensitive. Each match adds an entry such as "F_42"
            // for id 42.
            if (dataType.equals("MEDIA"))
                mediaAttrList.add("F_" + attrId);
	    }
        
        if (rs != null)
           rs.close();

        if (st !=null)
            st.close();

        return mediaAttrList;
	}

	private boolean isExtAttrValue(String viewCol, Connection conn) throws Exception {
		boolean retVal = false;
		logger.log(Level.INFO,"viewCol = " + viewCol );

		PreparedStatement st = null;
		ResultSet rs = null;

        try {
        	String faStr = EPIMUtility.getFormatAttrIdStrFromFName(viewCol);
        	String sql = "select special_function_ind from b_format_attr where format_attr_id = " + faStr;

        	st = conn.prepareStatement(sql);

        	rs = st.executeQuery();
        	
        	// Any returned row marked 14 makes the result true. No row at all leaves it false.
        	while (rs.next()) {
        		long sfi = rs.getLong(1);
        		// 14 marks an extended attribute value
        		if (sfi == 14L) {
        			retVal = true;
        		} 
        	}
        } catch (Exception ex) {
        	logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.failed", bsession) + ex.getMessage());
            writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession));
	    	Object[] vargs = {};
	    	throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);        	
        } finally {
           try {
	            if (rs != null)
	               rs.close();
	            if (st !=null)
	               st.close();
           } catch (Exception ex) {	       
           logger.log(Level.SEVERE, "EXCEPTION: " + ex.getMessage());
	       Object[] vargs = {};
	       throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", vargs, ex, bsession);
        }
       }
       return retVal;
	}

	/**
	 * Deletes the items whose primary keys are no longer present in the view's temp table.
	 * @param viewVO1
	 * @param masterRep
	 * @param conn
	 * @param priKeyNames1
	 * @param priKeyValues
	 * @param logFileWriter1
	 * @param bsession1
	 * @param session
	 * @return number of deleted items
	 * @throws Exception
	 */
	protected int secondTimeSyncInHandleDeletedItem(Bview viewVO1, BmasterRepository masterRep, Connection conn,
			HashMap<Long, String> priKeyNames1, HashMap<String, String> priKeyValues, PrintWriter logFileWriter1,
			Bsession bsession1, Session session) throws Exception {

		int numDeletes = 0;

		// A count of zero in the view's temp table means these key values no longer come from the
		// view, so the matching item is deleted.
		String sql = "select count(*) from " + viewVO1.getFqname() + "_tmp WHERE ";

		String colName = "";
		boolean firstcol = true;

		Iterator<Long> priKeyIter = priKeyNames1.keySet().iterator();
		while (priKeyIter.hasNext()) {
			// numPriKeys is an instance field and is not reset here, so it keeps adding the key
			// count on every call.
			numPriKeys++;
			Long pkNum = priKeyIter.next();
			String pkVal = priKeyValues.get(priKeyNames1.get(pkNum));
			colName = priKeyNames1.get(pkNum);
			if (firstcol) {
				firstcol = false;
				// A null key value becomes "is null" and takes no parameter. For keys {1:"F_10",
				// 2:"F_12"} with F_12 null, this gives "F_10 = ? AND F_12 is null".
				if (pkVal == null)
					sql += colName + " is null ";
				else
					sql += colName + " = ?";
			} else {
				if (pkVal == null)
					sql += " AND " + colName + " is null ";
				else
					sql += " AND " + colName + " = ?";
			}
		}

		PreparedStatement st3 = conn.prepareStatement(sql);

		// This walks the same unchanged key set as the loop above, in the same order. Only
		// non-null values are bound, so pIndex matches the "?" positions.
		Iterator<Long> iterP = priKeyNames1.keySet().iterator();
		int pIndex = 0;
		while (iterP.hasNext()) {
			Long pKeyNum = iterP.next();
			String pKeyVal = priKeyValues.get(priKeyNames1.get(pKeyNum));
			// null values were written as "is null" and take no parameter
			if (pKeyVal != null) {
				pIndex++;
				st3.setString(pIndex, pKeyVal);
			}
		}

		ResultSet rs3 = st3.executeQuery();

		while (rs3.next()) {
			int deletedCount = rs3.getInt(1);
			if (deletedCount == 0) {
				logger.log(Level.FINE, "...found an Item that should be deleted");

				MasterRepositoryObject masterRepObj = new MasterRepositoryObject(masterRep);

				HashMap<Long, String> getItemPriKeysMap = new HashMap<Long, String>();
				Iterator<Long> iterPK = priKeyNames1.keySet().iterator();
				while (iterPK.hasNext()) {
					Long p = iterPK.next();
					// Keys that DataAccessHelper treats as a null sequence are left out of the
					// item lookup.
					if (!DataAccessHelper.isNullSequence(priKeyNames1.get(p), priKeyValues.get(priKeyNames1.get(p)))) {
						getItemPriKeysMap.put(p, priKeyValues.get(priKeyNames1.get(p)));
					}
				}

				// With every key left out there is nothing to look items up by. The item is kept
				// and only a log line is written.
				if (getItemPriKeysMap.size() == 0) {
					writeLog("Attempted to Delete Item but there are no primary keys to find item with; this can happen if View Mapping is from a repository with just one primary key being a Sequence attribute");
				} else {
					ArrayList<CustomRepositoryItem> itemList = repositoryDataFacade.getItems(getItemPriKeysMap,
							masterRepObj, false, null, null, bsession1);
					Iterator<CustomRepositoryItem> iter1 = itemList.iterator();
					// Every item that matches the remaining keys is deleted and counted, so one
					// missing row can remove several items.
					while (iter1.hasNext()) {
						CustomRepositoryItem item = iter1.next();
						repositoryItemFacade.deleteItem(item, bsession1);
						numDeletes++;
					}
				}
			}
		}

		if (rs3 != null)
			rs3.close();

		st3.close();

		return numDeletes;
	}

	/**
	 * 
	 * @param priKeyNames
	 * @param useAlternateKeys
	 * @return
	 * @throws Exception
	 */
	private static String constructItemPKeyWhere(HashMap<Long, String> priKeyNames, boolean useAlternateKeys)
			throws Exception {

		String itemWhere = "";
		boolean firstPKey = true;

		Iterator<Long> iter = priKeyNames.keySet().iterator();
		while (iter.hasNext()) {
			// Map keys are normally Long. A String key is parsed as a number, and a non-numeric
			// one throws NumberFormatException.
			Object pKey = iter.next();
			Long pKeyNum = null;
			if (pKey instanceof Long) {
				pKeyNum = (Long) pKey;
			} else {
				pKeyNum = new Long((String) pKey);
			}
			// For keys {1:"F_10", 2:"F_12"}, alternate keys give "F_10 = ?  AND F_12 = ? " and
			// otherwise "PK_COL_1 = ?  AND PK_COL_2 = ? ". An empty map gives "".
			if (firstPKey) {
				firstPKey = false;
				if (useAlternateKeys)
					itemWhere = priKeyNames.get(pKeyNum) + " = ? ";
				else
					itemWhere = "PK_COL_" + pKeyNum.intValue() + " = ? ";
			} else {
				if (useAlternateKeys)
					itemWhere += " AND " + priKeyNames.get(pKeyNum) + " = ? ";
				else
					itemWhere += " AND PK_COL_" + pKeyNum.intValue() + " = ? ";
			}
		}

		return itemWhere;
	}

    private static String constructExtAttrItemPKeyWhere(HashMap<Long,String> priKeyNames) throws Exception {
		String itemWhere = "";
		boolean firstPKey = true;
		
       	Iterator<Long> iter = priKeyNames.keySet().iterator();
        while(iter.hasNext()) {
        	Long pKeyNum = iter.next();
        	if (firstPKey) {
        		firstPKey = false;
        		itemWhere = priKeyNames.get(pKeyNum) + " = ? ";
        	}
        	else {
        		itemWhere += " AND " + priKeyNames.get(pKeyNum) + " = ? ";
        	}
        }
        return itemWhere;
    }

    private static String mergeRepeatableField(String nonPriKeyName, String nonPriKeyValue, HashMap<String,CustomFormatAttrValue> itemMap, MasterDetailObject mdo) throws Exception {
        String returnValue = "";
        Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(nonPriKeyName);
        CustomFormatAttrValue currentAttrValue = itemMap.get(nonPriKeyName);
        List<BrepositoryFmtAttrMapping> rfamList = mdo.getRepositoryFmtAttrMappingList();
        
        String delimiter = ",";
        String qualifier = "\"";
        
        // Get the delimiter for this repeatable field, if possible
        if (rfamList != null && rfamList.size() > 0) {
            boolean done = false;
            Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
        
            while (iter.hasNext() && !done) {
                BrepositoryFmtAttrMapping rfam = iter.next();
                if (rfam.getBformatAttr().getFormatAttrId().intValue() == fmtAttrId.intValue()) {
                    done = true;
                    delimiter = rfam.getBformatAttr().getRepeatSeparator(); 
                }
            }      
        }
        // Parse the old value, add the new value if it's not in the repeatable field list
        Vector<String> repeatableValues = StringUtils.parseWords(currentAttrValue.getValue(), delimiter, qualifier, null);
        
        if (repeatableValues == null || repeatableValues.size() == 0) {
            // Append new value to the blank old value
            returnValue = nonPriKeyValue;
        }
        else {
            // Check to see if new value is in the repeatable field list, if it's not then append it
            boolean found = false;
            boolean first = true;
            Iterator<String> iter = repeatableValues.iterator();
            
            while (iter.hasNext()) {
                String rv = iter.next();
                
                if (!rv.equals(delimiter)) {
                    if (rv.equalsIgnoreCase(nonPriKeyValue)) {
                        found = true;
                    }
                    
	                if (first) {
	                    first = false;
	                }
	                else {
	                    returnValue += delimiter;
	                }
	                returnValue += rv;
                }
            }
            
            if (!found) {
                returnValue += delimiter + nonPriKeyValue;
            }
        }       
        
        return returnValue;
    }

	private static String escapeSqlLiteral(String value) {
		return (value == null) ? null : value.replace("'", "''");
	}

	private static boolean needFmtAttrMappingList(MasterRepositoryObject masterRepObj) throws Exception {
		boolean returnVal = false;

		if (masterRepObj.getRepositoryFmtAttrMappingList() == null) {
			returnVal = true;
		}
		else if (masterRepObj.getRepositoryFmtAttrMappingList().size() == 0) {
			returnVal = true;
		}

		return returnVal;
	}

	protected UpdateOrInsertResult secondTimeSyncInHandleUpdatedExtAttrs(Connection conn, String itemWhere, BmasterRepository masterRep, HashMap<Long,String> priKeyNameMap, HashMap<String,String> priKeyValues, 
																		 ArrayList<String> nonPriKeyList, 
																		 HashMap<String,String> nonPriKeyValues, HashMap<String,Long> syncOptionIndMap, 
																		 boolean canInsert, ArrayList<String> mediaAttrList, Bsession bsessionArg, Bjob job, Long savedSetId, 
																		 MasterDetailObject mdo, List<BitemSecurity> itemSecurityList, String taxNodeValue, boolean mustAddTaxNodeCol,
																		 String taxNodeColName, String extAttrPKColName, String extAttrColName, 
																		 String attrValueFName, boolean allowEventHandler, Session session,
																		 BformatAttr taxNodeFa) throws Exception {
		String sql = "";
	    int returnValue = 0;
        UpdateOrInsertResult result = new UpdateOrInsertResult();
			
		Long jobId = job.getJobId();

		String msgId = env.getConfig("dsn.syncData.defaultMsgId");
		String transId = env.getConfig("dsn.syncData.defaultTransId");

		long startTime = System.currentTimeMillis();
		String basicInd = null;
		int keepValuesInd = 0;
		String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");
		String mediaZipFileName = null;
		String keepValuesSyncIn = null;
		boolean useAlternateKeys = false;
		boolean overrideLocking = true;
		boolean needToRetrieveItemSecurityList = false;

		ArrayList<String> extAttrColNames = composeExtAttrColNames(nonPriKeyList, masterRep, bsessionArg);
		ArrayList<String> nonExtAttrColNames = composeNonExtAttrColNames(nonPriKeyList, masterRep, bsessionArg);
		
		JobXmlObj jobXmlObj =(JobXmlObj) ObjectXmlConvertor.toObject(job.getAdditionalXmlData());
		if (jobXmlObj != null) {
		  HashMap<String,?> dataHash = jobXmlObj.getDataHash();
		  if (dataHash != null) {
		    // falls back to "SYNC_IN_MEDIA_DIRECTORY" when no file name is given
       	    mediaZipFileName = (String)dataHash.get("SYNC_IN_MEDIA_FILENAME");

	        if(mediaZipFileName == null) {
	            mediaZipFileName = (String)dataHash.get("SYNC_IN_MEDIA_DIRECTORY");
	        }

		    basicInd = (String)dataHash.get("SYNC_IN_BASIC_IND");
	        keepValuesSyncIn = (String) dataHash.get("SYNC_IN_KEEP_DATA_IND");
	        if (keepValuesSyncIn != null) {
	            keepValuesInd = Integer.valueOf(keepValuesSyncIn);
	        }
		  }
		}

       	HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();
   		HashMap<String, String> attrDefaultMap =  initializeAttrDefaultValues(masterRep.getRepositoryId(), attrDefaultOverrideMap, syncInHistoryVO.getBjob().getJobId(), conn, bsessionArg);
   	
		String repositoryItemTableName = "B_MASTER_REPOSITORY_ITEM";
		String extAttrNameVal = "";
        
		if (itemWhere.length() != 0) {
			// found at least one pKey
            MasterRepositoryObject masterRepObj = new MasterRepositoryObject(masterRep);

        	// Take the RepositoryFmtAttrMapping info from the MDO when the repository object has none.
            if (needFmtAttrMappingList(masterRepObj)) {
				masterRepObj.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
            }
			
			HashMap<String,String> colHeadingMap = new HashMap<String,String>();
			for(int i=0; i < extAttrColNames.size(); i++) {
				String key = extAttrColNames.get(i);
				String value = getExtAttrColNameHeading(key, jobId, null, conn);
				colHeadingMap.put(key, value);
			}
			
    		sql = "SELECT count(*) from " + repositoryItemTableName + " WHERE " + itemWhere;
            sql += " AND REPOSITORY_ID = " + masterRep.getMasterRepositoryId().intValue();
            		
            if (mustAddTaxNodeCol) {
           		sql += " AND " + taxNodeColName + " = '" + escapeSqlLiteral(taxNodeValue) + "'";
            }
    
           	// NOTE: restrict the item selection by primary key column name/value.
           	sql += " AND " + extAttrPKColName + " = '";
  		
            SyncInInfo syncInInfo = new SyncInInfo(priKeyValues, priKeyNameMap, nonPriKeyValues, mdo, masterRepObj, masterRep, basicInd, taxNodeColName, taxNodeValue,
            									   mediaZipFileName, extAttrPKColName, extAttrColName, attrValueFName, stateUpdateMsg, transId, msgId, itemSecurityList, 
            									   nonExtAttrColNames, mediaAttrList, savedSetId, jobId, needToRetrieveItemSecurityList, overrideLocking, useAlternateKeys, keepValuesInd, conn, session);

            BformatAttr extendedAttrNameFA = repositoryDataFacade.findSpecialFunctionFmtAttr(masterRepObj, 13L);
            if (extendedAttrNameFA == null) {
                String str = "Attribute Name attribute has not been defined as a primary key for repository: " 
                	+ masterRepObj.getMasterRepository().getName();
                logger.log(Level.SEVERE, str);
                Object args[] = { str };
                throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", args, bsessionArg);
            }
            
            BformatAttr extendedAttrValueFA = repositoryDataFacade.findSpecialFunctionFmtAttr(masterRepObj, 14L);
            if (extendedAttrValueFA == null) {
                String str = "Attribute Value attribute has not been defined as a primary key for repository: " 
                	+ masterRepObj.getMasterRepository().getName();
                logger.log(Level.SEVERE, str);
                Object args[] = { str };
                throw new CatalogException("catalog.syncIn", "catalog.error.syncIn", args, bsessionArg);
            }        
            
            for (int i=0; i < extAttrColNames.size(); i++) {
            	extAttrNameVal = extAttrColNames.get(i);
            	doLinkedRepoUpdateOrInsert(sql + escapeSqlLiteral(colHeadingMap.get(extAttrNameVal)) + "'", colHeadingMap.get(extAttrNameVal), extAttrNameVal, syncInInfo, false, true, allowEventHandler, attrDefaultMap, taxNodeFa, extendedAttrNameFA, extendedAttrValueFA, 0, masterRep.getMasterRepositoryId());
            }
		}
        else {
	        logger.log(Level.FINE, "...NO PRIMARY KEYS are set up in this Extended Repository - ERROR!"); 
	        returnValue = -1;    
        }

       	logger.fine("secondTimeSyncInHandleUpdatedItem exit time:" + (System.currentTimeMillis() - startTime));
       	
       	result.setAction(returnValue);
		return result;
	}

	private static ArrayList<CustomRepositoryItem> retrieveItemList(HashMap<Long, String> getItemPriKeysMap,
	                                                                MasterRepositoryObject masterRepObj,
	                                                                boolean useAlternateKeys, 
	                                                                HashMap<Long, String> priKeyNames,
	                                                                Bsession bsession, 
	                                                                Session session,
	                                                                String basicInd) throws Exception {
		ArrayList<CustomRepositoryItem> itemList = null;
		
        if ("1".equals(basicInd)) {
            itemList = repositoryDataFacade.getItemsLimited(getItemPriKeysMap, masterRepObj, useAlternateKeys, priKeyNames, bsession);
        }
        else {
            itemList = repositoryDataFacade.getItems(getItemPriKeysMap, masterRepObj, useAlternateKeys, priKeyNames, null, bsession, true);
        }
		
		return itemList;
	}    

	private Long doLinkedRepoUpdateOrInsert(String sql, String extAttrColName, String extAttrValueViewColName, SyncInInfo syncInInfo, 
											boolean useAlternateKeys, boolean useQueryParams, boolean allowEventHandler, 
											HashMap<String, String> attrDefaultMap, BformatAttr taxFA, BformatAttr extendedAttrNameFA, 
											BformatAttr extendedAttrValueFA, long pltId, Long repoId) throws Exception {
		logger.log(Level.FINE, "Enter");
	    
		boolean doInsert = false;
        CustomRepositoryItem item = null;
                    
		// count the existing items that match the key values
       	int cnt = countOfExistingExtAttr(sql, extAttrColName, syncInInfo.priKeyValues, syncInInfo.priKeyNames, syncInInfo.nonPriKeyValues, 
       									 useAlternateKeys, useQueryParams, repoId, syncInInfo.conn);
       	if (cnt > 0) {
       		logger.log(Level.FINE, "...found " + cnt + " existing Item(s) with identical primary key value(s)."); 

       		HashMap<Long,String> getItemPriKeysMap = createPrimaryKeyHashMap(syncInInfo.priKeyNames, syncInInfo.priKeyValues, syncInInfo.taxNodeColName,
    		   																syncInInfo.taxNodeValue, syncInInfo.extAttrPKNameVal, extAttrColName, useAlternateKeys, 
    		   																syncInInfo.nonPriKeyValues, syncInInfo.conn);
       		
   			ArrayList<CustomRepositoryItem> itemList = retrieveItemList(getItemPriKeysMap, syncInInfo.masterRepObj, syncInInfo.useAlternateKeys, syncInInfo.priKeyNames, bsession, syncInInfo.session, syncInInfo.basicInd);
			if (itemList != null && itemList.size() > 0) {
				Iterator<CustomRepositoryItem> iter1 = itemList.iterator();
				while (iter1.hasNext()) {
					item = iter1.next();
          			if (item.getMasterDetailObject() == null) {
    	            	item.setMasterDetailObject(syncInInfo.mdo);
        	        }

    	        	item = updateItemStateValues(item, new Long(syncInInfo.nonPriKeyValues.get("PLT_ITEM_ID")), null, syncInInfo.jobId, bsession);

               		HashMap<String,CustomFormatAttrValue> itemMap = updateItemAttrValues(item.getItemMap(), syncInInfo.nonPriKeyValues, syncInInfo.nonExtAttrColNames, extAttrValueViewColName, syncOptionInds, syncInInfo.mediaAttrList, syncInInfo.mdo, syncInInfo.keepValuesInd, syncInInfo.conn);               		
               		itemMap = setDefaultValues(itemMap, attrDefaultMap, null, null);
               		
	        		item.setItemMap(itemMap);
	        		
	        		// HERE IS WHERE THE UPDATE ACTUALLY HAPPENS!
	        		//
            		long start = System.currentTimeMillis();
            		if ("1".equals(syncInInfo.basicInd)) {
            		    item = repositoryItemFacade.updateItemLimited(item, bsession);
                		logger.log(Level.FINE, "updateItemLimited time:" + (System.currentTimeMillis() - start));
            		}
            		else {
            		    item = repositoryItemFacade.storeItem(item, allowEventHandler, syncInInfo.mediaZipFileName, syncInInfo.itemSecurityList, syncInInfo.needToRetrieveItemSecurityList, bsession, true);
                		logger.log(Level.FINE, "storeItem time:" + (System.currentTimeMillis() - start));
            		}

            		if (syncInInfo.savedSetId != null) {
                    	savedSetFacade.addItemToSavedSet(item, syncInInfo.savedSetId, bsession);
                	}
				}
			}
			else {
				doInsert = true;			
			}
        }
        else {
        	logger.log(Level.FINE, "...found 0 existing Item(s) with identical primary key value(s).");
        	doInsert = true;
        }
          
        if (doInsert) {
        	logger.log(Level.FINE, "...insert new Item");
       	        		
			item = new CustomRepositoryItem();
            item = setItemStates(item, syncInInfo.masterRep, syncInInfo.stateUpdateMsg, syncInInfo.transId, syncInInfo.msgId, syncInInfo.nonPriKeyValues, syncInInfo.mdo, bsession);

            HashMap<String,CustomFormatAttrValue> itemMap = new HashMap<String,CustomFormatAttrValue>();

			// Populate from the Primary Key Value HashMap, if applicable.
           	Iterator<String> pIter = syncInInfo.priKeyValues.keySet().iterator();
   	        while(pIter.hasNext()) {
   	            String key = pIter.next();
   	            String value = syncInInfo.priKeyValues.get(key);
   	            CustomFormatAttrValue fav = new CustomFormatAttrValue(key, value);
   	            itemMap.put(key, fav);
   	        }
           	
	        if (extAttrColName == null || extAttrColName.length() <= 0) {
	            Iterator<String> iter = syncInInfo.nonPriKeyValues.keySet().iterator();
	            
	            while(iter.hasNext()) {
	            	String nonPriKeyName = iter.next();
	            	boolean skip = shouldSkip(extAttrValueViewColName,
	            			nonPriKeyName, syncInInfo.conn);
                    if (!skip) {
    	                String nonPriKeyValue = syncInInfo.nonPriKeyValues.get(nonPriKeyName);
    	                
    	                nonPriKeyName = truncateExtAttrExtension(nonPriKeyName);
    	                if (nonPriKeyValue == null) {
    	                    nonPriKeyValue = getAttrDefaultValue(nonPriKeyName, attrDefaultMap);
    	                }
    	                
    	                CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(nonPriKeyName, nonPriKeyValue);
    	                itemMap.put(nonPriKeyName, formatAttrValue);
                    }
	            }
	        }
	        else {				
				// add category
    			BformatAttr bfa = taxFA;
       			String bfaName = "F_" + bfa.getFormatAttrId().intValue();
    			CustomFormatAttrValue existingFav = itemMap.get(bfaName);
    			if (existingFav == null) {
    				CustomFormatAttrValue fav = new CustomFormatAttrValue(bfaName, syncInInfo.taxNodeValue);
   			        itemMap.put(bfaName, fav);
    			}

				// add extended attribute name
    			bfa = extendedAttrNameFA;
       			bfaName = "F_" + bfa.getFormatAttrId().intValue();
   				CustomFormatAttrValue fav2 = new CustomFormatAttrValue(bfaName, extAttrColName);
   				itemMap.put(bfaName, fav2);

				// add extended attribute value
                bfa = extendedAttrValueFA;
       			bfaName = "F_" + bfa.getFormatAttrId().intValue();
                CustomFormatAttrValue fav3 = new CustomFormatAttrValue(bfaName, syncInInfo.nonPriKeyValues.get(extAttrValueViewColName));
   				itemMap.put(bfaName, fav3);
	        }
            
			itemMap = setDefaultValues(itemMap, attrDefaultMap, null, null);
	        item.setItemMap(itemMap);
    		
    	    item = repositoryItemFacade.storeItem(item, allowEventHandler, syncInInfo.mediaZipFileName, syncInInfo.itemSecurityList, syncInInfo.needToRetrieveItemSecurityList, bsession, true);
            
	        if (syncInInfo.savedSetId != null) {
    	        savedSetFacade.addItemToSavedSet(item, syncInInfo.savedSetId, bsession);
        	}
        }
		
		logger.log(Level.FINE, "Exit");

		return (item == null) ? null : item.getItemId();
	}

	private boolean shouldSkip(String extAttrValueViewColName,
			String nonPriKeyName, Connection conn) throws Exception {
		boolean returnVal = false;
		
		if (extAttrValueViewColName != null && !extAttrValueViewColName.equals(nonPriKeyName) && isExtAttrValue(nonPriKeyName, conn)) {
			returnVal = true;
		}
		
		return returnVal;
	}

	private static String truncateExtAttrExtension(String nonPriKeyName)
			throws Exception {
		String returnStr = nonPriKeyName; 
		
		// strip the suffix after the last underscore
		int lastUnderscorePos = returnStr.lastIndexOf("_");
		
		if (lastUnderscorePos > 2) {
			returnStr = returnStr.substring(0, lastUnderscorePos);
		}
		
		return returnStr;
	}

    private static CustomRepositoryItem setItemStates(CustomRepositoryItem item, BmasterRepository masterRep, String stateUpdateMsg, 
                                                       String transId, String msgId, HashMap<String,String> nonPriKeyValues, MasterDetailObject mdo, Bsession bsession) throws Exception {
        // If this is a new item insert then set repositoryId and pltItemId, etc
        CustomRepositoryItem returnItem = item;

        returnItem.setIsMasterRepItem(true);
        returnItem.setHasErrorInd(new Long(0));
   		returnItem.setIsDuplicate(new Long(0));
   		returnItem.setRecordState(new Long(1L));
   		returnItem.setMessageId(msgId);
   		returnItem.setProductionState(new Long(0));
   		returnItem.setRepositoryId(masterRep.getMasterRepositoryId());
   		returnItem.setStateUpdateMsg(stateUpdateMsg);
   		returnItem.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
   		returnItem.setWorkflowState(new Long(0));
   		returnItem.setSyncAction(new Long(0));
   		returnItem.setTransactionId(transId);
   		
		returnItem.setPltItemId(new Long(nonPriKeyValues.get("PLT_ITEM_ID")));
        returnItem.setSecurityContextValue(bsession.getSecurityContextValue());
   		returnItem.setFromSyncInAction(true);
        returnItem.setMasterDetailObject(mdo);

        return returnItem;
    }

	private int countOfExistingExtAttr ( String sql,
		                                 String extAttrNameVal,
		                                 HashMap<String,String> priKeyValues,
		                                 HashMap<Long,String> priKeyNames,
		                                 HashMap<String,String> nonPriKeyValues,
		                                 boolean useAlternateKeys,
		                                 boolean useQueryParams,
		                                 Long repoId,
		                                 Connection conn)
		                                  throws Exception {

		PreparedStatement st = null;
		ResultSet  rs = null;
		String name = extAttrNameVal;
		String thisSql = "";
		int cnt = 0;

		try {
			thisSql =  sql;

			logger.log(Level.FINE,"...sql:  "+thisSql);

			st = conn.prepareStatement(thisSql);

			int pIndex = 0;
			String paramVals = "";
			// Parameters are bound in priKeyNames iteration order, which must match the
			// placeholder order in sql. Values come from nonPriKeyValues when alternate keys are
			// used.
			if(useQueryParams) {
				Iterator<Long> iterP = priKeyNames.keySet().iterator();
	            while (iterP.hasNext()) {
            	   Long pKeyNum =  iterP.next();
            	   name =  priKeyNames.get(pKeyNum);
            	   String value = "";
            	   if(useAlternateKeys) {
            		   value =  nonPriKeyValues.get(name);
            	   }
            	   else {
            		   value =  priKeyValues.get(name);
            	   }
            	   pIndex++;
            	   String dataType = repositoryDataFacade.getAttrDataType(EPIMUtility.getFormatAttrIdFromFName(name),repoId);
            	   if(dataType.contains("VARCHAR")) {
            		   st.setString(pIndex, value);
            	   }
            	   else {
            	       // Any non-VARCHAR key is bound as an int, so a null or non-numeric value
            	       // throws here and surfaces as a CatalogException.
            	       st.setInt(pIndex, Integer.valueOf(value).intValue());
            	   }
            	   paramVals = paramVals +" "+name+": "+value;
	            }

		        logger.log(Level.FINE,"...paramValues:  "+paramVals);
			}


	        rs = st.executeQuery();


	        // Returns 0 when the query yields no row.
	        if (rs.next()) {
	        	cnt = rs.getInt(1);
	         }

		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.syncIn.failed",bsession)
			      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
	                                               vargs,ex,bsession);

		}
		finally {
			// An exception thrown while closing replaces any exception already propagating from
			// the try block.
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			} 
			catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}
		return cnt;
	}

	private String getExtAttrColNameHeading ( String extAttrNameVal, Long jobId, Long viewId,
			                                      Connection conn) throws Exception {

		PreparedStatement st = null;
		ResultSet  rs = null;
		String returnVal = "";
		try {
			int seqNum = 1;
			// Drops the two-character prefix, then splits off an optional sequence suffix.
			// Example: "F_123_2" gives format attr id 123 and seqNum 2, so the second mapped
			// column in column_position order is returned. An underscore at position 0 is not
			// treated as a suffix.
			String fmtAttrIdStr = extAttrNameVal.substring(2);
			int underscorePos = fmtAttrIdStr.indexOf("_");
			if(underscorePos>0) {
				String fmtAttrId_Seq = fmtAttrIdStr.substring((underscorePos+1));
				seqNum = (new Long(fmtAttrId_Seq)).intValue();
				fmtAttrIdStr = fmtAttrIdStr.substring(0,underscorePos);
			}

			String sql =  "select source_column_name from b_file_layout_mapping where file_definition_id = ";
			sql = sql+" (select file_definition_id from b_rmt_dsn where rmt_dsn_id = ";
			sql = sql+" ( select rmt_dsn_id from b_plt_rmt_table where plt_rmt_table_id = ";
			sql = sql+" (select source_table_id from b_projection_source  where view_id = ";
			// A null viewId takes the view from the job, so jobId must then be non-null.
			if(viewId==null) {
				sql = sql+" (select view_id from b_job where job_id= "+jobId.intValue()+")";
			}
			else {
				sql = sql+viewId.intValue();
			}
			sql = sql+")))";
			sql = sql+" ";
			sql = sql+" and attr_id = (select attr_id from b_format_attr where format_attr_id = ?)";
			sql = sql+" order by column_position";

			st = conn.prepareStatement(sql);
			st.setLong(1, Long.parseLong(fmtAttrIdStr));

	        rs = st.executeQuery();

	        String name="";

	        int index = 0;

	        // the suffix after the underscore selects the n-th mapped column
	        while(rs.next() && (index<seqNum)) {
	        	name = rs.getString(1);
	        	index++;
	        }

	        // With fewer rows than seqNum this is the last row read; with no rows it stays "".
	        returnVal = name;

		} 
		catch (Exception ex) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.syncIn.failed",bsession)
			      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
	                                               vargs,ex,bsession);

		}
		finally {
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}

		return returnVal;
	}

	private HashMap<String,Long> getExtAttrColNameSequence (
		                                 Long viewId,
                                                      Connection conn) throws Exception {
		PreparedStatement st = null;
		ResultSet  rs = null;
		HashMap<String,Long> returnVal = new HashMap<String,Long>();

		try {
			String sql =  "select source_column_name from b_file_layout_mapping where file_definition_id = ";
			sql = sql+" (select file_definition_id from b_rmt_dsn where rmt_dsn_id = ";
			sql = sql+" ( select rmt_dsn_id from b_plt_rmt_table where plt_rmt_table_id = ";
			// viewId must be non-null here.
			sql = sql+" (select source_table_id from b_projection_source  where view_id = "+viewId.intValue();
			sql = sql+"))) and source_column_name is not null order by column_position";

			st = conn.prepareStatement(sql);

	        rs = st.executeQuery();

	        String name="";

	        int index = 1;

	        // Positions are 1-based over the non-null columns in column_position order. If two
	        // names strip to the same key, the later position wins.
	        while(rs.next()) {
	        	name = rs.getString(1);
	        	returnVal.put(stripAttrValuePrefix(name), new Long(index));
	        	index++;
	        }
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,
				      env.getMessageByLocale("catalog.syncIn.failed",bsession)
		      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
                                               vargs,ex,bsession);
		}
		finally {
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}

		return returnVal;
	}

	private int getPkSeqNum(String fName,  Connection conn) throws Exception {
		int returnVal = 0;
		PreparedStatement st = null;
		ResultSet  rs = null;

		try {

			BformatAttr fa = FmtAttrManager.getInstance().getFormatAttrObj(EPIMUtility.getFormatAttrIdFromFName(fName));
			// A format attribute with no primary-key sequence yields 0.
			if(fa.getPkeySeqNum()!=null) {
				returnVal = fa.getPkeySeqNum().intValue();
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,
					env.getMessageByLocale("catalog.syncIn.failed",bsession)
			      		  +ex.getMessage());
			writeLog(Calendar.getInstance().getTime()+": "
					 +env.getMessageByLocale("catalog.syncIn.failed",bsession));
		 	Object[] vargs = {};
		 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn",
	                                               vargs,ex,bsession);

		}
		finally {
			try {
				if(rs!=null) rs.close();
				if(st!=null) st.close();

			} catch (Exception e) {
				logger.log(Level.SEVERE,"EXCEPTION: "+e.getMessage());
				Object[] vargs = {};
			 	throw new CatalogException("catalog.syncIn","catalog.error.syncIn", vargs,e,bsession);
			}

		}

		return returnVal;
	}

	private static boolean priKeyValuesContainsNulls (HashMap<String,String> priKeyValues ) throws Exception {
		boolean returnValue = false;

		Iterator<String> iterP = priKeyValues.keySet().iterator();
        while (iterP.hasNext()) {
     	   String key =  iterP.next();
     	   String pkVal = priKeyValues.get(key);
     	   // Counts as missing: null, the literal "null" in any case, or blank after trim. An
     	   // empty map gives false.
     	   if ((pkVal == null) ||
     			 (pkVal!=null &&
      			 (pkVal.equalsIgnoreCase("null")
      			  || pkVal.trim().length()==0
      			 )  )
     			 ) {
     		returnValue = true;
     	   }
        }

		return returnValue;

 	}

	/**
	 * Builds the WHERE text one key at a time, in priKeyNames iteration order. A blank key (null,
	 * "null" in any case, or whitespace) becomes an is-null-or-empty test with no placeholder, so
	 * the caller binds only the non-blank values, in the same order. PK_COL_n numbering counts
	 * every key, blank or not. Example with two keys, the second blank: " PK_COL_1 = ?  AND
	 * (PK_COL_2 is null OR PK_COL_2 = '')".
	 */
	private static String rewriteWhereClauseForNullPKeys(HashMap<Long,String> priKeyNames,HashMap<String,String> priKeyValues, String itemWhere) throws Exception {
		String returnValue = "";
		boolean usePKnames = true;
		// The positional PK_COL_n form is used only when itemWhere already contains "PK_COL_";
		// otherwise the key names themselves become the column names.
		int PKposition = itemWhere.indexOf("PK_COL_");
		if(PKposition<0) {
			usePKnames = false;
		}
		Iterator<Long> iterP = priKeyNames.keySet().iterator();
        int pIndex = 0;
        while (iterP.hasNext()) {
     	   if(++pIndex>1) {
     		  returnValue = returnValue +" AND ";
           }
     	   Long pKeyNum =  iterP.next();
     	   String pkVal = priKeyValues.get(priKeyNames.get(pKeyNum));
    	   if(pkVal==null || pkVal.equalsIgnoreCase("null") || pkVal.trim().length() <= 0) {
    		   if(usePKnames) {
                	returnValue = returnValue+"(PK_COL_"+pIndex+" is null OR PK_COL_"+pIndex+" = '')";
             	}
             	else {
              		returnValue = returnValue+"("+priKeyNames.get(pKeyNum)+" is null OR "+priKeyNames.get(pKeyNum)+" = '')";
               	}
    	   }
    	   else {
    		  if(usePKnames) {
                	returnValue = returnValue+" PK_COL_"+pIndex+" = ? ";
              	}
              	else {
            		returnValue = returnValue+" "+priKeyNames.get(pKeyNum)+" = ? ";
                }

    	   }
        }

		return returnValue;

 	}

	private static int getIntValue(String value) {
  		int retVal = 0;
  		if (value != null)
  			try{
  				retVal =  Integer.valueOf(value).intValue();
  			} catch (Exception e) {
  				// not a number: keep 0
  			}
  		return retVal;
  	}

    private static int getIntValue(String value, int defaultValue) {
  		int retVal = defaultValue;
  		// A parsed 0 is also replaced by the default, so "0" returns defaultValue.
  		retVal = getIntValue(value);
  		if (retVal == 0)
  			retVal = defaultValue;
  		return retVal;
  	}

    private static String getOwnerFmtAttrVal(HashMap<String, ?> itemValues,BformatAttr ownerFmtAttr) throws Exception {
		String taxAttrVal = null;
	      if(ownerFmtAttr!=null && itemValues!=null) {
	        // Returns null when either argument is null, the key is absent, or the stored value is
	        // null. A non-String value must be a CustomFormatAttrValue, and a null value inside it
	        // is returned as "".
	        String key = "F_"+ownerFmtAttr.getFormatAttrId().intValue();
	        if(itemValues.containsKey(key)) {
	      	  Object taxAttrObj = itemValues.get(key);
	      	  if(taxAttrObj!=null && taxAttrObj instanceof String) {
	      		taxAttrVal = (String)taxAttrObj;
	      	  }
	      	  else if(taxAttrObj!=null)  {
	      		CustomFormatAttrValue cfav = (CustomFormatAttrValue)taxAttrObj;
	      		taxAttrVal = cfav.getValue();
	      		if(taxAttrVal==null) {
	      			taxAttrVal = "";
	      		}
	      	  }
	        }
	      }
		  return taxAttrVal;
	}

    private static void secondTimeSyncInHandleUpdateSetParms(boolean useAlternateKeys,PreparedStatement st,int pIndex,
			                                                     String pkVal,String priKeyName,
			                                                     SimpleDateFormat formatter) throws Exception {

		// Without alternate keys every value is bound as a string, whatever its type.
		if (!useAlternateKeys) {
			st.setString(pIndex, pkVal);
		}
		else {
			String dataType = fmtAttrManager.getFormatAttrDataType(
				                             EPIMUtility.getFormatAttrIdFromFName(priKeyName));
			// A null type falls back to a string bind. The CHAR test runs before the date test, so
			// any CHAR type binds as text.
			if (dataType==null || dataType.toUpperCase().contains("CHAR")) {
				st.setString(pIndex, pkVal);
			} else {
				if(dataType.toUpperCase().indexOf("DATE")>=0 ||
					                     dataType.toUpperCase().indexOf("TIME")>=0) {
					   // Parses with the per-key formatter first, then falls back to a fixed
					   // US-style pattern. A null formatter also lands in the fallback. If the
					   // fallback parse fails too, the outer catch binds SQL NULL instead of
					   // failing the update.
					   try {
						   Date dt = null;
						   if(pkVal!=null && pkVal.length() > 0 ) {
							   try {
						           dt = formatter.parse(pkVal);
							   }
							   catch (Exception e) {
							       if (dataType.equalsIgnoreCase("DATE")) {
								     // Reassigning the parameter leaves the caller's formatter
								     // untouched.
								     formatter = new SimpleDateFormat("MM/dd/yyyy");
							       } else {
							    	 formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
							       }
							       dt = formatter.parse(pkVal);
							   }
				    		   if(dataType.equalsIgnoreCase("DATE")) {
				    			   st.setDate(pIndex, new java.sql.Date(dt.getTime()));
				    		   } else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
				    			   st.setTimestamp(pIndex, new Timestamp(dt.getTime()));
				    		   }
						   } else {
				    		   if(dataType.equalsIgnoreCase("DATE")) {
				    			   st.setNull(pIndex, java.sql.Types.DATE);
				    		   } else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
				    			   st.setNull(pIndex, java.sql.Types.TIMESTAMP);
				    		   }
						   }
					   }
			  	  	   catch (Exception e) {
						 logger.log(Level.FINE,"ERROR loading value : "+e.getMessage());

			    		 if (dataType.equalsIgnoreCase("DATE")) {
			    			st.setNull(pIndex, java.sql.Types.DATE);
		    			 } else if(dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("TIMESTAMP")) {
		    				st.setNull(pIndex, java.sql.Types.TIMESTAMP);
			  	 		 }

					  }
				}
				else {
					try {
			    	   // Any type that is neither character nor date/time is bound as a long; a
			    	   // parse failure propagates to the caller.
			    	   Long bigIntVal = new Long(pkVal);
			    	   st.setLong(pIndex, bigIntVal.longValue());
			    	}
			    	catch (Exception e) {
		    		  throw e;
		    		}

				}
			}
		}
   }

   private HashMap<Long,SimpleDateFormat> setupDateFormatterMap(
	                                          HashMap<Long,String> priKeyNames,
	                                          boolean isDeduplication
						                      ) throws Exception {

	  HashMap<Long,SimpleDateFormat> dfMap = new HashMap<Long,SimpleDateFormat>();

	  // Deduplication gets an empty map, so every lookup in it yields null.
	  if(isDeduplication) return dfMap;

      Iterator<Long> iterP = priKeyNames.keySet().iterator();

      while (iterP.hasNext()) {
    	   Long pKeyNum =  iterP.next();
    	   String pKeyName =  priKeyNames.get(pKeyNum);
    	   String dataType = fmtAttrManager.getFormatAttrDataType(
                            EPIMUtility.getFormatAttrIdFromFName(pKeyName));

           SimpleDateFormat formatter = null;
           // dataType must be non-null here. Non-date keys still get an entry, with a null
           // formatter.
           if(dataType.toUpperCase().indexOf("DATE")>=0 ||
		                     dataType.toUpperCase().indexOf("TIME")>=0) {
        	   String thisDformat = env.getConfig("epim.external.timestamp.format");
        	   // Only an exact DATE uses the date format; every other date/time type uses the
        	   // timestamp format.
        	   if (dataType.equalsIgnoreCase("DATE")) {
        		   thisDformat = env.getConfig("epim.external.date.format");
        	   }
        	   formatter = new SimpleDateFormat(thisDformat);
           }
           dfMap.put(pKeyNum, formatter);
      }

      return dfMap;

   }

	/**
	 * Handles one incoming row on a repeat sync-in. It looks the row up by its primary-key values,
	 * then updates the matched items, only adds them to the saved set, or inserts a new item. The
	 * action code comes back in the result. -2 means an insert was not allowed, -3 means a match
	 * was found under createOnly, and -5 means no usable key values. -6 means alternate keys were
	 * used without a mapped key, -7 means the user is not the owner, and -8 means the user lacks
	 * security-context permission. 1 means an insert, or an item left without an id, and 2 means
	 * the data was unchanged. The item list holds the items that were touched or rejected.
	 */
	protected UpdateOrInsertResult secondTimeSyncInHandleUpdatedItem(Connection conn, String itemWhere,
			BmasterRepository masterRep, HashMap<Long, String> priKeyColNames, HashMap<String, String> priKeyValues,
			ArrayList<String> nonPriKeyColList, HashMap<String, String> nonPriKeyValues,
			HashMap<String, Long> syncOptionIndMap, boolean canInsert, ArrayList<String> mediaAttrList,
			Bsession currentBsession, Bjob thisJob, Long savedSetId, boolean useAlternateKeys, MasterDetailObject mdo,
			List<BitemSecurity> itemSecurityList, boolean allowEventHandler, int savedSetOnlyInd,
			int performPKColUpdateInd, int performSequenceGenInd, boolean performDuplicateCheckIfNullPk,
			HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap, boolean createOnly,
			HashMap<String, String> clearValues, ImportOptionsObj importOptions, List<BruleMapping> preSaveRuleList,
			HashMap<Long, SimpleDateFormat> dfMap, PreparedStatement savedSetSt, Session session,
			HashMap<String, Long> userGroupNameToIdMap, int autoGtinInd, String pkgInd, String gtinPrefix, int tpId,
			int csId, boolean isUccnetProfile, HashMap<String, String> joinColFnames, String autoSeqColName,
			HashMap<String, String> batchPriKeyValues) throws Exception {

		Long jobId = thisJob.getJobId();
		String msgId = env.getConfig("dsn.syncData.defaultMsgId");
		ResultSet rs3 = null;

		long startTime = System.currentTimeMillis();

		String transId = env.getConfig("dsn.syncData.defaultTransId");

		int returnValue = 0;

		String basicInd = SyncInJobSetting.getInstance().getBasicInd(jobId);
		boolean doInsert = false;
		int keepValuesInd = 0;
		ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();

		String stateUpdateMsg = env.getConfig("dsn.syncData.defaultStateUpdateMsg");
		PreparedStatement st3 = null;
		String mediaZipFileName = SyncInJobSetting.getInstance().getMediaZipFileName(jobId);
		String keepValuesSyncIn = SyncInJobSetting.getInstance().getKeepValuesSyncIn(jobId);
		boolean permissionToInsert = SyncInJobSetting.getInstance().getPermissionToInsert(jobId);
		boolean isDeduplication = SyncInJobSetting.getInstance().getIsDeduplicationImport(jobId);
		HashMap<Long, AttrSecurityObject> attrSecurityMap = SyncInJobSetting.getInstance().getAttrSecurityMap(jobId);
		OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = SyncInJobSetting.getInstance()
				.getOwnerFmtAttrCodeSetMap(jobId);
		HashMap<String, Long> curUserGroupNameToIdMap = SyncInJobSetting.getInstance()
				.getCurUserGroupNameToIdMap(jobId);

		CustomRepositoryItem item = new CustomRepositoryItem();
		boolean needToRetrieveItemSecurityList = false;

		UpdateOrInsertResult result = new UpdateOrInsertResult();
		try {
			boolean priKeysHaveNull = priKeyValuesContainsNulls(priKeyValues);
			keepValuesInd = getIntValue(keepValuesSyncIn);
			Bsession userSession = getUserSession(currentBsession);

			// get count of records in database that match the select statement
			// in repository item table
			String repositoryItemTableName = "B_MASTER_REPOSITORY_ITEM";
			// Alternate-key and deduplication lookups read the per-repository snapshot table, for
			// example B_SNAPSHOT_7 for repository 7. Only the base item table is filtered by
			// REPOSITORY_ID below.
			if (useAlternateKeys || isDeduplication) {
				repositoryItemTableName = new StringBuilder().append("B_SNAPSHOT_")
						.append(masterRep.getMasterRepositoryId().intValue()).toString();
			}
			MasterRepositoryObject masterRepObj = new MasterRepositoryObject(masterRep);
			// A null or empty mapping list falls back to the one from the master detail object.
			if (masterRepObj.getRepositoryFmtAttrMappingList() == null) {
				masterRepObj.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
			} else if (masterRepObj.getRepositoryFmtAttrMappingList().size() == 0) {
				masterRepObj.setRepositoryFmtAttrMappingList(mdo.getRepositoryFmtAttrMappingList());
			}

			if (itemWhere.length() > 0) {
				String additionalWhereClause = SyncInJobSetting.getInstance().getAdditionalWhereClause(jobId);
				if (priKeysHaveNull)
					itemWhere = rewriteWhereClauseForNullPKeys(priKeyColNames, priKeyValues, itemWhere);
				// Deduplication replaces the whole clause, including any null-key rewrite just
				// made.
				if (isDeduplication)
					itemWhere = "ITEM_ID = ?";
				String itemSql = new StringBuilder().append(" from ").append(repositoryItemTableName).append(" WHERE ")
						.append(itemWhere).toString();
				String sql = new StringBuilder().append("SELECT count(*) from ").append(repositoryItemTableName)
						.append(" WHERE ").append(itemWhere).toString();
				if (!useAlternateKeys && !isDeduplication) {
					itemSql = new StringBuilder(String.valueOf(itemSql)).append(" AND REPOSITORY_ID = ")
							.append(masterRep.getMasterRepositoryId().intValue()).toString();
					sql = new StringBuilder(String.valueOf(sql)).append(" AND REPOSITORY_ID = ")
							.append(masterRep.getMasterRepositoryId().intValue()).toString();
				}
				// The additional clause is appended verbatim, so it must carry its own leading
				// connector.
				sql = new StringBuilder(String.valueOf(sql)).append(additionalWhereClause).toString();
				st3 = conn.prepareStatement(sql);
				Iterator<Long> iterP = priKeyColNames.keySet().iterator();
				int pIndex = 0;
				String thisPriKeyStr = "";
				// Only keys with a real value get a placeholder, so pIndex advances just for them.
				// Blank keys, null keys and the text "null" are skipped, to line up with the
				// rewritten null-key clause. The key string still includes every key. For example,
				// key 1 = "ABC" and key 2 = null gives "PK1ABCPK2null".
				while (iterP.hasNext()) {
					Long pKeyNum = iterP.next();
					String pkVal = priKeyValues.get(priKeyColNames.get(pKeyNum));

					thisPriKeyStr = new StringBuilder(String.valueOf(thisPriKeyStr)).append("PK")
							.append(pKeyNum.intValue()).append(pkVal).toString();
					if (pkVal != null && !pkVal.equalsIgnoreCase("null") && pkVal.trim().length() > 0) {
						pIndex++;
						secondTimeSyncInHandleUpdateSetParms(useAlternateKeys, st3, pIndex, pkVal,
								priKeyColNames.get(pKeyNum), dfMap.get(pKeyNum));
					}
				}
				rs3 = st3.executeQuery();
				if (rs3.next()) {
					long cnt = rs3.getLong(1);
					// These are closed again after the block and in finally. Calling close on an
					// already-closed JDBC ResultSet or Statement has no effect.
					rs3.close();
					st3.close();
					// The database has no match, but an earlier row in this run already recorded
					// the same key string (see the put after the query). The row is treated as
					// existing, and callExecuteBatchForBmriSQL runs before the item is retrieved.
					if (cnt == 0L && batchPriKeyValues.containsKey(thisPriKeyStr)) {
						cnt = 1L;
						callExecuteBatchForBmriSQL(conn);
					}
					if (cnt > 0L) {
						logger.fine(new StringBuilder().append("count =").append(cnt).toString());
						if (!createOnly) {
							logger.log(Level.FINE,
									new StringBuilder().append("...update ").append(cnt)
											.append(" existing Item(s); savedSetOnlyInd = ").append(savedSetOnlyInd)
											.toString());

							HashMap<Long, String> getItemPriKeysMap = new HashMap<Long, String>();
							Iterator<Long> iterPK = priKeyColNames.keySet().iterator();
							while (iterPK.hasNext()) {
								Long p = iterPK.next();
								// Keys whose value counts as a null sequence are left out of the
								// lookup. If none remain, nothing is retrieved and the code is -5.
								if (!DataAccessHelper.isNullSequence(priKeyColNames.get(p),
										priKeyValues.get(priKeyColNames.get(p)))) {
									getItemPriKeysMap.put(p, priKeyValues.get(priKeyColNames.get(p)));
								}
							}
							if (getItemPriKeysMap == null || getItemPriKeysMap.size() == 0) {
								returnValue = -5;
							} else {

								ArrayList<CustomRepositoryItem> existingItemList = retrieveItemList(getItemPriKeysMap,
										masterRepObj, useAlternateKeys, priKeyColNames, currentBsession, session,
										basicInd);
								if (existingItemList != null && existingItemList.size() > 0) {
									for (Iterator<CustomRepositoryItem> iter1 = existingItemList.iterator(); iter1
											.hasNext();) {
										item = iter1.next();
										Bsession thisJobUserSession = getJobUserSession(currentBsession, thisJob);
										if (!DataAccessHelper.userHasSecurityContextItemPermission(thisJobUserSession,
												item)) {
											// returnValue is a single code, so with several
											// matched items the code from the last item processed
											// wins.
											returnValue = -8;
											itemList.add(item);
										} else {
											if (savedSetOnlyInd == 1) {
												savedSetFacade.addItemToSavedSet(item, savedSetId, currentBsession);
												itemList.add(item);
											} else {
												boolean isOwner = true;
												String importTaxAttrVal = null;
												String dbTaxAttrVal = null;
												// The ownership check runs only when the two owner
												// values are both present and differ, compared
												// case-insensitively. In every other case the user
												// is treated as the owner.
												if (repositoryItemFacade.needCheckOwnerEditPermision(masterRepObj,
														userSession)) {
													BformatAttr ownerFmtAttr = masterRepObj.getOwnerFmtAttr();
													importTaxAttrVal = getOwnerFmtAttrVal(nonPriKeyValues, ownerFmtAttr);
													dbTaxAttrVal = getOwnerFmtAttrVal(item.getItemMap(), ownerFmtAttr);
													if (importTaxAttrVal != null && dbTaxAttrVal != null) {
														if (!dbTaxAttrVal.equalsIgnoreCase(importTaxAttrVal)) {
															isOwner = repositoryItemFacade
																	.isCurItemTaxOwnerMatchUserId(dbTaxAttrVal,
																			ownerFmtAttrCodeSetMap,
																			curUserGroupNameToIdMap, userSession);
															if (!isOwner) {
																returnValue = -7;
																itemList.add(item);
															}
														}
													}

												}

												if (isOwner) {
													boolean proceed = true;
													// If checkForChangedData returns false, the item is
													// neither stored nor added to the list, and the code
													// is 2.
													if (importOptions.getCheckForChangedDataRepoInList()) {
														proceed = checkForChangedData(item.getItemMap(), nonPriKeyValues,
																autoSeqColName);
														if (!proceed) {
															returnValue = 2;
														}
													}
													if (proceed) {

														if (item.getMasterDetailObject() == null) {
															item.setMasterDetailObject(mdo);
														}
														if (performPKColUpdateInd == 0) {
															item.setPerformPKColUpdate(false);
														}
														if (performSequenceGenInd == 0) {
															item.setPerformSequenceGen(false);
														}

														// new Long(String) throws NumberFormatException when
														// PLT_ITEM_ID is absent or not numeric. The
														// exception is logged and rethrown by the catch
														// below.
														Long pltId = new Long(nonPriKeyValues.get("PLT_ITEM_ID"));
														item = updateItemStateValues(item, pltId, itemStateCols, jobId,
																currentBsession);
														if (item.getItemId() == null) {
															returnValue = 1;
														}

														HashMap<String, String> changedElements = new HashMap<String, String>();
														List<RepositoryItemDiff> diffList = constructDiffList(
																item.getItemMap(), nonPriKeyValues, preSaveRuleList);

														// The imported owner value takes precedence, and the
														// stored value is used when the import has none.
														String taxVal = importTaxAttrVal == null ? dbTaxAttrVal
																: importTaxAttrVal;
														HashMap<String, CustomFormatAttrValue> itemMap = updateItemAttrValues(
																item.getItemMap(), nonPriKeyValues, syncOptionIndMap,
																mediaAttrList, mdo, keepValuesInd, clearValues,
																changedElements, importOptions, conn, userSession,
																attrSecurityMap, userGroupNameToIdMap, taxVal,
																ownerFmtAttrCodeSetMap, joinColFnames);

														boolean shouldContinue = calculateContinue(importOptions,
																changedElements);

														// When calculateContinue is false, the item is left
														// unsaved and is not returned in the list.
														if (shouldContinue) {
															addDamLinkParentRepoId(jobId, itemMap);

															HashMap<String, String> attrDefaultOverrideMap = SyncInJobSetting
																	.getInstance().getAttrDefaultOverrideMap(jobId);
															HashMap<String, String> overrideDefaultValuesMap = constructOverrideDefaultValuesMap(
																	jobId, attrDefaultOverrideMap);

															// add
															// configuration
															// default
															// values and
															// allow_config_overide_
															// values if any
															itemMap = setDefaultValues(itemMap,
																	overrideDefaultValuesMap, configDefaultValuesMap,
																	attrDefaultOverrideMap);

															itemMap = handlePreSaveRules(itemMap, preSaveRuleList, mdo,
																	session, conn, diffList);

															long start = System.currentTimeMillis();

															// Basic mode "1" uses the limited update. Any other
															// value uses the full import store with security and
															// event handling.
															if ("1".equals(basicInd)) {
																item = repositoryItemFacade.updateItemLimited(item,
																		currentBsession);
																logger.log(Level.FINE,
																		new StringBuilder()
																				.append("updateItemLimited time:")
																				.append(System.currentTimeMillis()
																						- start)
																				.toString());
															} else {
																logger.log(Level.FINE,
																		new StringBuilder().append("storeItem itemId: ")
																				.append(item.getItemId()).toString());
																item = repositoryItemFacade.storeItemForImport(item,
																		false, allowEventHandler, mediaZipFileName,
																		itemSecurityList,
																		needToRetrieveItemSecurityList, userSession,
																		true);
																logger.log(Level.FINE,
																		new StringBuilder().append("storeItem time:")
																				.append(System.currentTimeMillis()
																						- start)
																				.toString());
															}

															// The statement takes the saved set id and the item
															// id twice each. Rows are only added to the batch
															// here; this method does not execute it.
															if (savedSetId != null) {
																savedSetSt.setLong(1, savedSetId.longValue());
																savedSetSt.setLong(2, item.getItemId());
																savedSetSt.setLong(3, savedSetId.longValue());
																savedSetSt.setLong(4, item.getItemId());
																savedSetSt.addBatch();
															}

															if (item.getStoreItemActionUndertaken())
																writeLog(new StringBuilder().append("INFO: ")
																		.append(getPriKeyString(priKeyValues,
																				priKeyColNames, conn))
																		.append(": ")
																		.append(item.getStoreItemActionUndertakenMsg())
																		.toString());
															itemList.add(item);
														}
													}
												}
											}
										}
									}
								}
							}
						} else {
							returnValue = -3;
						}

					} else if (canInsert) {
						// With alternate keys and a sequence key, an insert always proceeds. If
						// the sequence column is mapped, its F_<formatAttrId> value (for example
						// F_12) is set to null. Without a sequence key, the primary key must be
						// mapped, otherwise the code is -6.
						if (useAlternateKeys) {
							BformatAttr sequencePriKey = EPIMUtility.thisRepositoryHasSequencePrimaryKey(masterRepObj);
							if (sequencePriKey != null) {
								if (sequencePriKeyIsMapped(sequencePriKey, nonPriKeyColList)) {
									doInsert = true;
									String seqFname = new StringBuilder().append("F_")
											.append(sequencePriKey.getFormatAttrId().intValue()).toString();
									nonPriKeyValues.put(seqFname, null);
								} else {
									doInsert = true;
								}

							} else {// allow insert if primary key is mapped
								if (!priKeyIsMapped(masterRepObj, nonPriKeyColList, priKeyColNames)) {
									doInsert = false;
									returnValue = -6;
								} else {
									doInsert = true;
								}
							}
						} else {
							doInsert = true;
						}
						// The row is about to be inserted as new, so the duplicate check is turned
						// off for the new item.
						performDuplicateCheckIfNullPk = false; // do not need
																// to check
																// for
																// duplicates if
																// about to
																// insert a new
																// record

					} else {
						logger.log(Level.FINE, "...NOT inserting new Item due to addItemsIndicator");
						returnValue = -2;
					}
				}
				// Records the key for every looked-up row, matched or not, so a repeat of the same
				// key later in the run takes the existing-item path.
				batchPriKeyValues.put(thisPriKeyStr, thisPriKeyStr);
				if (rs3 != null)
					rs3.close();
				if (st3 != null) {
					st3.close();
				}
			} else {
				// An empty where clause means no lookup at all, and the row goes straight to
				// insert when allowed.
				if (canInsert) {
					doInsert = true;
					performDuplicateCheckIfNullPk = false; // do not need to
															// check for
															// duplicates if
															// about to insert a
															// new record
				} else {
					if (!canInsert) {
						logger.log(Level.FINE, new StringBuilder().append(
								"...Attempt to insert disallowed due to user permissions: ").append(getPriKeyString(
										priKeyValues, priKeyColNames, conn)).toString());
						returnValue = -2;
					}
				}
			}
			// In saved-set-only mode, reaching doInsert means no existing item matched. Nothing is
			// inserted, a warning is logged, and the code is 1.
			if (savedSetOnlyInd == 1 && doInsert) {
				logger.log(Level.FINE,
						new StringBuilder().append("...savedSetOnlyInd = 1, BUT did not find item to put into savedSet: ")
								.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).toString());
				writeLog(new StringBuilder().append("WARNING: ")
						.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).append(" not found in repository")
						.toString());
				returnValue = 1;
			} else if (savedSetOnlyInd == 0 && doInsert) {
				// permissionToInsert is a separate repository-level check from canInsert. Both
				// must pass before an item is created.
				if (!permissionToInsert) {
					logger.log(Level.FINE,
							new StringBuilder()
									.append("...user does not have permission to insert data into this repository: ")
									.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).toString());
					writeLog(new StringBuilder()
							.append("WARNING: user does not have permission to insert data into this repository.  ")
							.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).toString());
					returnValue = -2;
				} else {
					// insert new record
					logger.log(Level.FINE, "...insert new Item");
					returnValue = 1;
					item = new CustomRepositoryItem();
					item.setPerformDuplicateItemCheck(performDuplicateCheckIfNullPk);
					item.setIsMasterRepItem(true);
					// Fixed starting state for every new item created by sync-in.
					item.setHasErrorInd(new Long(0L));
					item.setIsDuplicate(new Long(0L));
					item.setRecordState(new Long(1L));
					item.setMessageId(msgId);
					item.setProductionState(new Long(0L));
					item.setRepositoryId(masterRep.getMasterRepositoryId());
					item.setStateUpdateMsg(stateUpdateMsg);
					item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
					item.setWorkflowState(new Long(0L));
					item.setSyncAction(new Long(0L));
					item.setTransactionId(transId);
					item.setFromSyncInAction(true);
					item.setMasterDetailObject(mdo);
					item = updateItemStateValues(item, new Long(nonPriKeyValues.get("PLT_ITEM_ID")),
							itemStateCols, jobId, currentBsession);
					// insert with nonPriKeys
					HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
					HashMap<String, String> attrDefaultMap = SyncInJobSetting.getInstance().getAttrDefaultMap(jobId);
					HashMap<String, String> attrDefaultOverrideMap = SyncInJobSetting.getInstance()
							.getAttrDefaultOverrideMap(jobId);
					BformatAttr ownerFmtAttr = null;
					String importTaxAttrVal = null;
					if (repositoryItemFacade.needCheckOwnerEditPermision(masterRepObj, userSession)) {
						ownerFmtAttr = masterRepObj.getOwnerFmtAttr();
						importTaxAttrVal = getOwnerFmtAttrVal(nonPriKeyValues, ownerFmtAttr);
					}

					// GS1 item seq attrs.
					addSequenceAttribute(priKeyValues, nonPriKeyValues, priKeyNames, masterRepObj, autoGtinInd, pkgInd,
							gtinPrefix, tpId, csId, isUccnetProfile, conn);
					itemMap = setNonPriKeyValues(itemMap, nonPriKeyColList, nonPriKeyValues, mediaAttrList, attrDefaultMap,
							attrDefaultOverrideMap, jobId, userSession, attrSecurityMap, userGroupNameToIdMap,
							importTaxAttrVal, ownerFmtAttrCodeSetMap, joinColFnames);
					// insert with priKey values
					itemMap = setPriKeyValues(itemMap, priKeyColNames, priKeyValues, attrDefaultMap, attrDefaultOverrideMap);
					// add configuration default values and allow_config_overide_
					// values if any.
					itemMap = setDefaultValues(itemMap, attrDefaultMap, configDefaultValuesMap, attrDefaultOverrideMap);

					addDamLinkParentRepoId(jobId, itemMap);

					// A new item has no previous values, so no diff list is passed to the pre-save
					// rules.
					itemMap = handlePreSaveRules(itemMap, preSaveRuleList, mdo, session, conn, null);
					item.setItemMap(itemMap);
					item.setCreatedBy(thisJob.getUserId().intValue());
					item.setCreatedByLogin(adminFacade.getUserLogin(thisJob.getUserId(), conn));
					item.setSecurityContextValue(bsession.getSecurityContextValue());

					item = repositoryItemFacade.storeItemForImport(item, false, allowEventHandler, mediaZipFileName,
							itemSecurityList, needToRetrieveItemSecurityList, userSession, true);
					if (item.getStoreItemActionUndertaken())
						writeLog(new StringBuilder().append("INFO: ")
								.append(getPriKeyString(priKeyValues, priKeyColNames, conn)).append(": ")
								.append(item.getStoreItemActionUndertakenMsg()).toString());
					itemList.add(item);
				}
			}

		} catch (Exception e) {
			logger.severe(new StringBuilder("secondTimeSyncInHandleUpdatedItem exception:").append(e.getMessage())
					.toString());
			throw e;
		} finally {
			if (rs3 != null)
				rs3.close();
			if (st3 != null) {
				st3.close();
			}
		}
		logger.fine(new StringBuilder("secondTimeSyncInHandleUpdatedItem exit time:")
				.append(System.currentTimeMillis() - startTime).toString());
		result.setAction(returnValue);
		result.setItemList(itemList);
		return result;
	}

    /**
     * Add the parent data asset Id and name to the itemMap if defined in the job settings
     *
     * @param jobId    The job Id
     * @param itemMap  The item map
     */
    private void addDamLinkParentRepoId( Long jobId, HashMap<String, CustomFormatAttrValue> itemMap )
            throws Exception {
        Long damLinkParentRepoId = SyncInJobSetting.getInstance().getDamLinkParentRepoId( jobId );
        String damLinkRepoIdFname = SyncInJobSetting.getInstance().getDamLinkRepoIdFname( jobId );

        String damLinkParentRepoName = SyncInJobSetting.getInstance().getDamLinkParentRepoName( jobId );
        String damLinkRepoNameFname = SyncInJobSetting.getInstance().getDamLinkRepoNameFname( jobId );

        // The name field is added only together with the id. A configured name without an id is
        // ignored, and the name value may be null.
        if (damLinkParentRepoId != null) {
            // The id is written as its decimal string, e.g. 42 becomes "42".
            CustomFormatAttrValue newCfav = new CustomFormatAttrValue( damLinkRepoIdFname, "" + damLinkParentRepoId.longValue() );
            itemMap.put( damLinkRepoIdFname, newCfav );

            CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue( damLinkRepoNameFname, damLinkParentRepoName );
            itemMap.put( damLinkRepoNameFname, newCfav2 );

        }
    }

    /**
     * Always returns a list, never null. It is empty unless there are pre-save rules and non-key
     * values. PLT_ITEM_ID is never diffed, and each diff holds the incoming value first, then the
     * existing one.
     */
    private static List<RepositoryItemDiff> constructDiffList( HashMap<String, CustomFormatAttrValue> itemMap,
                                                         HashMap<String, String> nonPriKeyValues,
                                                         List<BruleMapping> preSaveRuleList )
        throws Exception {
        // this is called in case we are editing a cat object that will have pre-save rules execute on it
        // so we need to construct the list of RepositoryItemDiff objects and put in on the
        // customRepositoryObject object
        List<RepositoryItemDiff>  diffList = new ArrayList<>();
        if (preSaveRuleList != null && preSaveRuleList.size() > 0 && nonPriKeyValues != null && nonPriKeyValues.size() > 0) {
            Iterator<String> iter = nonPriKeyValues.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("PLT_ITEM_ID")) {
                    String thisValue = nonPriKeyValues.get(key);
                    String existingFavValue = "";
                    CustomFormatAttrValue existingFav = itemMap.get(key);
                    if (existingFav != null) {
                        existingFavValue = existingFav.getValue();
                    }
                    if (existingFavValue == null) {
                        existingFavValue = "";
                    }
                    if (thisValue == null) {
                        thisValue = "";
                    }
                    if (!thisValue.equalsIgnoreCase(existingFavValue)) {
                        // there is difference on this attribute - add the diff to the list
                        BformatAttr faObj = CatalogSyncInEngine.fmtAttrManager.getFormatAttrObj(EPIMUtility.trimLanguageExtFromFName(key));
                        RepositoryItemDiff aDiff = new RepositoryItemDiff(key, thisValue, existingFavValue, faObj);
                        diffList.add(aDiff);
                    }
                }
            }
            return diffList;
        } else {
            return diffList;
        }
    }

    private static boolean checkForChangedData(HashMap<String,CustomFormatAttrValue> itemMap, HashMap<String, String> nonPriKeyValues,
                                               String autoSeqColName) throws Exception {
	boolean foundChangedData = false;

        if (nonPriKeyValues != null && nonPriKeyValues.size() > 0) {
            Iterator<String> iter = nonPriKeyValues.keySet().iterator();
            while (!foundChangedData && iter.hasNext()) {
                String key = iter.next();
                // The auto sequence column is excluded, so a sequence value alone never counts as
                // a change. The scan stops at the first difference. A null or empty
                // nonPriKeyValues gives false.
                if (!key.equals("PLT_ITEM_ID") && !key.equals(autoSeqColName)) {
                    String thisValue = nonPriKeyValues.get(key);
                    String existingFavValue = "";
                    CustomFormatAttrValue existingFav = itemMap.get(key);
                    if (existingFav != null) {
                        existingFavValue = existingFav.getValue();
                    }
                    if (existingFavValue == null) {
                        existingFavValue = "";
                    }
                    if (thisValue == null) {
                        thisValue = "";
                    }
                    // Values are compared case-insensitively, and null and missing values both
                    // count as "", so "ABC" against "abc" is not a change.
                    if (!thisValue.equalsIgnoreCase(existingFavValue)) {
                        // there is difference on this attribute - so we want to let the save for the
                        // item happen
                        foundChangedData = true;
                    }
                }
            }
        }

        return foundChangedData;
    }

    /**
     * returnMap is the very map passed in, so rule changes are written into the caller's itemMap
     * as well as returned. Changed attributes overwrite entries of the same key, and new keys are
     * added.
     */
    private HashMap<String, CustomFormatAttrValue> handlePreSaveRules( HashMap<String, CustomFormatAttrValue> itemMap,
                                                                       List<BruleMapping> preSaveRuleList,
                                                                       MasterDetailObject mdo, Session localSession, Connection conn,
                                                                       List<RepositoryItemDiff>  diffList )
            throws Exception {
        HashMap<String, CustomFormatAttrValue> returnMap = itemMap; // if no rules applied, just return the map passed in

        if (preSaveRuleList != null && preSaveRuleList.size() > 0) {
            CustomRepositoryItem preSaveItem = setupItemForPreSaveValidate( mdo, itemMap, diffList );
            EPIMInternalCatalogValidator validator = new EPIMInternalCatalogValidator(bsession);
            HashMap<String,CustomFormatAttrValue> changedAttrMap = validator.validateItemPreSave(preSaveItem, preSaveRuleList, localSession, conn);
            if (changedAttrMap != null && changedAttrMap.size() > 0) {
                // attributes that were altered by the pre-save rule application
                // are in this map, put these in the returnMap
                Iterator<String> iter = changedAttrMap.keySet().iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    CustomFormatAttrValue cfav = changedAttrMap.get(key);
                    returnMap.put(key, cfav);
                }
                return returnMap;
            } else {
                // no format attr changes from pre-save rule application
                return returnMap;
            }
        } else {
            // no pre-save rules defined
            return returnMap;
        }
    }

    private static CustomRepositoryItem setupItemForPreSaveValidate( MasterDetailObject mdo,
                                                                     HashMap<String, CustomFormatAttrValue> itemMap,
                                                                     List<RepositoryItemDiff>  diffList )
            throws Exception {
        // mainly, for now, we need to have the diffList defined and the itemMap
        CustomRepositoryItem retItem = new CustomRepositoryItem();
        // mdo and its master repository must be non-null.
        retItem.setMasterDetailObject( mdo );
        retItem.setRepositoryId( mdo.getMasterRepository().getMasterRepositoryId() );
        // The item wraps itemMap itself, so rule validation sees the same map the caller holds.
        retItem.setItemMap( itemMap );
        retItem.setPreSaveDiffList( diffList );
        retItem.setAlreadyHasPreSaveDiffList( true );  // the diff list is already computed

        return retItem;
    }

    /**
     * Keys come from the override map, but values come from the job's default map. A key with no
     * job default maps to null. If either map is null the result is empty.
     */
    private static HashMap<String, String> constructOverrideDefaultValuesMap( Long jobId, HashMap<String, String> attrDefaultOverrideMap)
        throws Exception {
        HashMap<String, String> overrideDefaultValuesMap = new HashMap<>();

        HashMap<String, String> attrDefaultMap = SyncInJobSetting.getInstance().getAttrDefaultMap(jobId);

        if (attrDefaultOverrideMap != null && attrDefaultMap != null) {
            Iterator<String> iter = attrDefaultOverrideMap.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = attrDefaultMap.get(key);
                overrideDefaultValuesMap.put(key, value);
            }
            return overrideDefaultValuesMap;
        } else {
            return overrideDefaultValuesMap;
        }
    }

    /**
     * Gets the jobUserSession attribute of the CatalogSyncInEngine class
     *
     * @param bsession The current session
     * @param thisJob  The job whose user the session is built for
     * @return The jobUserSession value
     */
    static Bsession getJobUserSession( Bsession bsession, Bjob thisJob )
        throws Exception {

        // try the user cache first, then fall back to the admin facade
        Bsession thisJobUserSession = new Bsession();
        Buser jobUser = DataCacheManager.getUser( thisJob.getUserId() );
        if (jobUser == null) {
            jobUser = adminFacade.getUser( thisJob.getUserId(), false, bsession);
        }
        thisJobUserSession.setBuser( jobUser );
        return thisJobUserSession;
    }

    /**
     * Matches the exact, case-sensitive field name, e.g. format attr id 42 is "F_42".
     */
    private static boolean sequencePriKeyIsMapped( BformatAttr sequencePriKey, ArrayList<String> nonPriKeyList )
            throws Exception {
        boolean found = false;
        String seqFname = "F_" + (sequencePriKey.getFormatAttrId().intValue());
        if (nonPriKeyList != null && nonPriKeyList.size() > 0) {
            Iterator<String> iter = nonPriKeyList.iterator();
            while (iter.hasNext() && !found) {
                String nonPriKeyName = iter.next();
                if (seqFname.equals(nonPriKeyName)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Only the first primary key is checked, first among the non-key names, then among the primary
     * key names. priKeyNames must be non-null, and the repository must have a primary key.
     */
    private static boolean priKeyIsMapped( MasterRepositoryObject masterRepObj, ArrayList<String> nonPriKeyList,
                                           HashMap<Long, String> priKeyNames)
            throws Exception {

        boolean found = false;
        BformatAttr firstPriKey = EPIMUtility.getFirstPrimaryKey(masterRepObj);
        String pkFname = "F_" + (firstPriKey.getFormatAttrId().intValue());
        if (nonPriKeyList != null && nonPriKeyList.size() > 0) {
            Iterator<String> iter = nonPriKeyList.iterator();
            while (iter.hasNext() && !found) {
                String nonPriKeyName = iter.next();
                if (pkFname.equals(nonPriKeyName)) {
                    found = true;
                }
            }
        }
        if (!found) {
            // not among the non primary keys, so look for it among the primary key names
            Iterator<Long> iterP = priKeyNames.keySet().iterator();
            while (iterP.hasNext() && !found) {
                Long pKeyNum = iterP.next();
                String pkName = priKeyNames.get(pKeyNum);
                if (pkFname.equals(pkName)) {
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Checks if user has permission to perform a INSERT on the given repo
     *
     * @param thisJob  The current sync in job
     * @param repo     The repo to check for permissions on
     * @param bsession The current session
     * @return Whether have permissions or not
     */
    private static boolean userHasPermissionToInsert( Bjob thisJob, BmasterRepository repo, Bsession bsession )
            throws Exception {
        // The permission is checked for the job's owner, not for the caller's session, which is
        // only used to load that user. Unlike getJobUserSession, this does not try the user cache.
        boolean retVal = true;
        Bsession userSession = new Bsession();
        Buser thisUser = adminFacade.getUser( thisJob.getUserId(), false, bsession );
        userSession.setBuser( thisUser );
        retVal = securityFacade.havePermission( 64, repo.getMasterRepositoryId(), "BmasterRepository", userSession );
        return retVal;
    }

    /**
     * Changes priKeyNames in place. A primary key is any attribute with a key sequence number
     * above zero. Only keys that are absent and have a mapping default are added, as "F_" plus the
     * format attr id, so keys supplied in the data are left untouched. Any null argument returns
     * priKeyNames unchanged.
     */
    private static HashMap<Long, String> alterPriKeyNamesForDefaults( MasterRepositoryObject repObj,
                                                                      HashMap<Long, String> priKeyNames,
                                                                      HashMap<String, String> attrDefaultMap )
            throws Exception {
        // returns a priKeyNames that; for every primary key which has a default value defined,
        // we do not need a value in the data - if they didn't give us one.
        // If priKeyNames does not have one of these primary keys in it, lets add it now
        if (repObj != null && priKeyNames != null && attrDefaultMap != null) {

            Iterator<BrepositoryFmtAttrMapping> rfamIter = repObj.getRepositoryFmtAttrMappingList().iterator();

            while (rfamIter.hasNext()) {

                BrepositoryFmtAttrMapping rfam = rfamIter.next();
                BformatAttr fa = rfam.getBformatAttr();

                if (fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0) {
                    // it is a primary key - check if it is in the priKeyNames
                    if (!priKeyNames.containsKey(fa.getPkeySeqNum())) {
                        if (rfam.getAttrDefault() != null) {
                            // has an attribute default, we do NOT expect it to be in the values we get, so add it to priKeyNames
                            String fName = "F_" + (fa.getFormatAttrId().intValue());
                            priKeyNames.put(fa.getPkeySeqNum(),fName);
                        }
                    }
                }
            }
            return priKeyNames;
        } else {
            // nothing to alter
            return priKeyNames;
        }
    }

    //this is the default values on the VIEW COLUMN or DEFAULT VALUE from B_REPOSITORY_FMT_ATTR_MAPPING
    private static HashMap<String,String> initializeAttrDefaultValues(Long repositoryId,
                                                                      HashMap<String,String> attrDefaultOverrideMap,
                                                                      Long jobId, Connection conn, Bsession bsession) throws Exception {

        HashMap<String,String> tempMap = new HashMap<String,String>();
        HashMap<String,String> returnMap = new HashMap<String,String>();
        String strValue = "";
        long idValue = 0;

        logger.log(Level.FINE, "Enter - repositoryId: " + repositoryId);


        // The view is the one recorded on the job row, so the first query only returns columns of
        // the job's own view.
        String sql = "SELECT format_attr_id, default_value from B_VIEW_COLUMN WHERE  VIEW_ID = (select view_id from b_job where job_id = "
                + jobId.intValue() + ")";

        PreparedStatement st = conn.prepareStatement(sql);

        ResultSet rs = st.executeQuery();

        while (rs.next()) {
            idValue = rs.getLong(1);
            strValue = rs.getString(2);
            strValue = EPIMUtility.parseDefaultValue(strValue, bsession);

            tempMap.put("F_"+idValue, strValue);
        }

        if (rs!=null)
            rs.close();

        st.close();

        sql = "SELECT format_attr_id, attr_default, default_override_ind from B_REPOSITORY_FMT_ATTR_MAPPING WHERE MASTER_REPOSITORY_ID = "+repositoryId.intValue()+" AND ATTR_DEFAULT is not null";

        st = conn.prepareStatement(sql);

        rs = st.executeQuery();

        long fmtAttrId = 0;
        HashMap<String,String> allAttrsMap = new HashMap<String,String>();

        while (rs.next()) {
            fmtAttrId = rs.getLong(1);
            String attrDefault = rs.getString(2);
            attrDefault = EPIMUtility.parseDefaultValue(attrDefault, bsession);
            long overrideInd = rs.getLong(3);

            allAttrsMap.put("F_"+fmtAttrId, attrDefault);

            // Only an indicator greater than zero marks a default as overriding; zero or a null
            // column (read as 0) does not.
            if (overrideInd>0) {
                attrDefaultOverrideMap.put("F_"+fmtAttrId, attrDefault);
            }
        }

        if (rs!=null)
            rs.close();

        st.close();

        // Repository defaults fill in only where the job's view gives no non-empty default, so a
        // view-column default always wins. With view F_11="Y" and repository F_11="Z" the result
        // is "Y"; with view F_10="" and repository F_10="X" it is "X"; a repository-only F_12="W"
        // gives "W".
        if (allAttrsMap.size()>0) {
            Iterator<String> iter = allAttrsMap.keySet().iterator();

            while (iter.hasNext()) {
                String fName = iter.next();

                String val = tempMap.get(fName);

                if (val==null || val.equals("")) {
                    returnMap.put(fName, allAttrsMap.get(fName));
                }

            }
        }

        // Every view column ends up in the result, even with no default anywhere. A view value of
        // "" with no repository row yields null, so callers may see null values.
        if (tempMap!=null && tempMap.size()>0) {
            Iterator<String> iter = tempMap.keySet().iterator();

            while (iter.hasNext()) {
                String key = iter.next();

                String val = tempMap.get(key);

                if (val==null || val.equals("")) {
                    val = allAttrsMap.get(key);
                }

                returnMap.put(key, val);
            }
        }

        logger.log(Level.FINE, "Exit");
        return returnMap;
    }

    /**
     * Uses the repository's own sequence attribute, else the first mapped attribute that is a
     * sequence generator. The value goes into priKeyValues when the field is one of the primary
     * key names, otherwise into nonPriKeyValues. A supplied non-empty value is kept; only a
     * missing or empty one is generated.
     */
    private static void addSequenceAttribute( HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues,
                                              HashMap<Long, String> priKeyNames, MasterRepositoryObject masterRepObj, int autoGtinInd,
                                              String pkgInd, String gtinPrefix, int tpId, int csId, boolean isUccnetProfile, Connection conn)
            throws Exception {

        List<BrepositoryFmtAttrMapping> rfamList = masterRepObj.getRepositoryFmtAttrMappingList();
        BformatAttr sequenceFa = masterRepObj.getSequenceFmtAttr();
        boolean found = false;

        if (sequenceFa != null) {
            found = true;
        } else {
            if (rfamList != null && rfamList.size() > 0) {

                Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator();
                while (iter.hasNext() && !found) {

                    BrepositoryFmtAttrMapping rfam = iter.next();
                    BformatAttr bfa = rfam.getBformatAttr();

                    if (EPIMUtility.isSeqGenFormatAttr(bfa)) {
                        found = true;
                        sequenceFa = bfa;
                    }
                }
            }
        }

        if (found && sequenceFa != null) {
            String faToFind = "F_" + (sequenceFa.getFormatAttrId().intValue());
            boolean isPriKey = isAutoSeqAPriKey(priKeyNames, faToFind);
            String seqValue = null;
            if (isPriKey) {
                seqValue = priKeyValues.get(faToFind);
            } else {
                seqValue = nonPriKeyValues.get(faToFind);
            }

            if (seqValue == null || seqValue.length() < 1) {
                // no sequence value was provided so must generate one
                String value = DataAccessHelper.handleSequenceGeneration(faToFind, "", new Long(1L), 1,
                        pkgInd, gtinPrefix, tpId, csId, isUccnetProfile, conn);
                if (isPriKey) {
                    priKeyValues.put(faToFind, value);
                } else {
                    nonPriKeyValues.put(faToFind, value);
                }
            }
        }
    }

    /**
     * Names are compared case-insensitively. A null map gives false, but a null name inside the
     * map would throw.
     */
    private static boolean isAutoSeqAPriKey(HashMap<Long, String> priKeyNames, String autoSeqFname) {
        boolean retVal = false;

        if (priKeyNames != null) {
            boolean found = false;
            Iterator<Long> iter = priKeyNames.keySet().iterator();

            while (iter.hasNext() && !found) {
                Long key = iter.next();
                String priKeyName = priKeyNames.get(key);
                if (priKeyName.equalsIgnoreCase(autoSeqFname)) {
                    found = true;
                    retVal = true;
                }

            }
        }
        return retVal;
    }

    /**
     * check item state mapped/default values, and run them on the item if present
     *
     * @return item The item to update
     */
    private static CustomRepositoryItem updateItemStateValues( CustomRepositoryItem item, Long pltItemId,
                                                               HashMap<Long, String> itemStateCols, Long jobId,
                                                               Bsession bsession ) throws Exception {
        CustomRepositoryItem returnItem = item;

        item.setPltItemId( pltItemId );

        item.setJobId( jobId );
        item.setFromSyncInAction( true );

        // only set the security context value if this item has no item id yet
        if (item.getItemId() == null) {
            item.setSecurityContextValue( bsession.getSecurityContextValue() );
        }

        if (itemStateCols != null) {
            Iterator<Long> iter = itemStateCols.keySet().iterator();
            while (iter.hasNext()) {
                Long stateColId = iter.next();
                String defaultVal = itemStateCols.get(stateColId);

                // negative ids denote the external session, record, production and workflow state columns
                if (stateColId != null && stateColId.intValue() == -109) {
                    item.setExternalSessionInfo( defaultVal );

                } else if (stateColId != null && stateColId.intValue() == -111) {
                    // A null or non-numeric default throws NumberFormatException here. It is
                    // logged at FINE and the item keeps its previous state, so one bad state
                    // default does not stop the sync.
                    try {
                        Long val = new Long( defaultVal );
                        item.setRecordState( val );

                    } catch (Exception e) {
                        logger.log( Level.FINE, "updateItemStateValues error: " +
                                "default value given for RECORD_STATE is not a number" );
                    }

                } else if (stateColId != null && stateColId.intValue() == -112) {
                    try {
                        Long val = new Long( defaultVal );
                        item.setProductionState( val );

                    } catch (Exception e) {
                        logger.log( Level.FINE, "updateItemStateValues error: " +
                                "default value given for PRODUCTION_STATE is not a number" );
                    }

                } else if (stateColId != null && stateColId.intValue() == -113) {
                    try {
                        Long val = new Long( defaultVal );
                        item.setWorkflowState( val );

                    } catch (Exception e) {
                        logger.log( Level.FINE, "updateItemStateValues error: " +
                                "default value given for WORKFLOW_STATE is not a number" );
                    }
                }
            }
            return returnItem;
        } else {
            return returnItem;
        }
    }

    /**
     * Changes itemMap in place. An existing entry is replaced only when override is set or its
     * value is null or empty; a missing entry is always added, even with a null default.
     */
    private static HashMap<String, CustomFormatAttrValue> putDefaultValue( HashMap<String, CustomFormatAttrValue> itemMap,
                                                                           String fName, String defaultValue, boolean defaultOverride )
        throws Exception {

        CustomFormatAttrValue itemMapDefaultCfav = itemMap.get(fName);
        if (itemMapDefaultCfav != null) {
            String val = itemMapDefaultCfav.getValue();
            if (defaultOverride || (val == null || val.length() == 0)) {
                // the default overrides the data, or there is nothing in the data for it
                itemMapDefaultCfav.setValue(defaultValue);
            }
        } else {
            CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(fName, defaultValue);
            itemMap.put(fName, formatAttrValue);
        }

        return itemMap;
    }

    /**
     * Add default values for any mapped attrs on the item that have defaults defined
     *
     * @param itemMap The item Map to add defaults to
     * @param attrDefaultMap The defined defaults
     * @return The item map with the defaults
     */
    private static HashMap<String, CustomFormatAttrValue> setDefaultValues( HashMap<String, CustomFormatAttrValue> itemMap,
                                                                            HashMap<String, String> attrDefaultMap,
                                                                            HashMap<Long, String> configDefaultValuesMap,
                                                                            HashMap<String, String> attrDefaultOverrideMap)
            throws Exception {

        boolean defaultOverride = false;

        if (attrDefaultMap!=null && attrDefaultMap.size()>0) {

            Iterator<String> it = attrDefaultMap.keySet().iterator();

            while (it.hasNext()) {
                String fName = it.next();

                defaultOverride = false;

                String defaultValue = attrDefaultMap.get(fName);

                if (attrDefaultOverrideMap != null && attrDefaultOverrideMap.containsKey(fName))
                    defaultOverride = true;

                // Called once per default; putDefaultValue changes the map in place and returns
                // it.
                itemMap = putDefaultValue(itemMap, fName, defaultValue, defaultOverride);
            }
        }

        // Config defaults run after attrDefaultMap and never override, so for one attribute an
        // earlier data or attrDefaultMap value wins. With attrDefaultMap F_5="A" and config 5 ->
        // "B", an item without F_5 ends with "A".
        if (configDefaultValuesMap!=null && configDefaultValuesMap.size()>0) {

            Iterator<Long> it = configDefaultValuesMap.keySet().iterator();

            while (it.hasNext()) {
                Long formatAttrId = it.next();

                String defaultValue = configDefaultValuesMap.get(formatAttrId);

                // Config keys are format attr ids, turned into field names here: id 5 becomes
                // "F_5".
                String fName = "F_"+formatAttrId.intValue();
                //putDefault Value never overrides values in the data
                itemMap = putDefaultValue(itemMap, fName, defaultValue, false);
            }

            return itemMap;
        } else {
            return itemMap;
        }
    }

    /**
     * Determines if processing should continue on this item based on whether checkForChangedDataBeforeUpdate
     * on the import options is true and whether the item being sync'd in has data elements that are different
     * from those in an existing item and those macthing the primary key in a MiteVan Advantage repository.
     * If this importOptions flag is false, then this method always returns true to allow processing to continues
     *
     * @param importOptions  The import options for the job
     * @param changedElements  The hashmap of changed elements compared to the existing item
     * @return Whether processing should continue or not.
     */
    private static boolean calculateContinue( ImportOptionsObj importOptions, HashMap<String, String> changedElements )
        throws Exception {
        boolean retValue = true;

        // for this check to be used, the importOptions flag must be set
        if ( importOptions.getCheckForChangedDataBeforeUpdate() ) {
            if ( (changedElements == null) || (changedElements.size() == 0) ) {
                retValue = false;
            }
        }

        return retValue;
    }

	/**
	 * Writes into itemMap itself and returns the same object. Every written attribute is also
	 * added to changedElements.
	 */
	private static HashMap<String, CustomFormatAttrValue> updateItemAttrValues(
			HashMap<String, CustomFormatAttrValue> itemMap, 
			HashMap<String, String> nonPriKeyValues, HashMap<String, Long> syncOptionInds,
			ArrayList<String> mediaAttrList, MasterDetailObject mdo,
			int keepValuesInd, HashMap<String, String> clearValues, HashMap<String, String> changedElements, ImportOptionsObj importOptions, Connection conn, Bsession userSession, HashMap<Long, AttrSecurityObject> attrSecurityMap, HashMap<String, Long> userGroupNameToIdMap, String taxAttrVal, OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap, HashMap<String, String> joinColFnames) throws Exception 
	{
		HashMap<String, CustomFormatAttrValue> returnMap = itemMap;
		boolean addValue = true;

		Iterator<String> iter = nonPriKeyValues.keySet().iterator();

		while (iter.hasNext()) 
		{
			String nonPriKeyName = iter.next();

		
			addValue = true;

			// PLT_ITEM_ID is never written, whatever its case.
			if (!nonPriKeyName.equalsIgnoreCase("PLT_ITEM_ID")) 
			{
				String nonPriKeyValue = nonPriKeyValues.get(nonPriKeyName);
				Long syncOptionInd = syncOptionInds.get(nonPriKeyName);

				logger.log(Level.INFO, " 5560 updateItemAttrValues - nonPriKeyName: " + nonPriKeyName +", nonPriKeyValue: "+ nonPriKeyValue +", syncOptionInd: "+ syncOptionInd);
				// A null sync option means the attribute is processed normally; 2 means merge.
				if (null != syncOptionInd && syncOptionInd <= 0 ) 
				{
					// a non-positive sync option leaves the attribute out of the map
					continue;
				}

				// The media conversion runs before the merge, so mergeRepeatableField sees the
				// converted value.
				if (isMediaAttr(nonPriKeyName, mediaAttrList)) 
				{
					nonPriKeyValue = convertMediaValue(nonPriKeyValue);
				}
				if (syncOptionInd != null && syncOptionInd.intValue() == 2) 
				{ 
					// Merge repeatable field with existing value ...
					nonPriKeyValue = mergeRepeatableField(nonPriKeyName, nonPriKeyValue, itemMap, mdo);
				}

				// if keepValuesInd = 1, empty values are only cleared when listed in clearValues;
				// other fields are only added/changed if they have a value
				if (nonPriKeyValue != null && !nonPriKeyValue.equals("") || keepValuesInd != 1) 
				{
					// Reached when the value is non-empty or keepValuesInd is not 1, because &&
					// binds tighter than || in the test above. The clear text takes precedence
					// over the null sequence check.
					if (nonPriKeyValue != null && isClearText(nonPriKeyValue)) 
					{
						// clear text string alone in a cell
						nonPriKeyValue = "";
					}
					else
					{
						// In case we had a NULL indicator value, handle it
						if( DataAccessHelper.isNullSequence(nonPriKeyName, nonPriKeyValue) )
						{
							// do not include attribute value in map
							addValue = false;
						}
					}
				}
				else 
				{
					// empty value: clear it only if the field is in the clear value list
					String clearValue = clearValues.get(nonPriKeyName);
					// Only the presence of a non-null entry in clearValues matters, not its
					// content.
					if (clearValue == null)
					{
						addValue = false;  // do not include attribute value in map
					}
					else
					{
						nonPriKeyValue = "";
					}
				}

				// The order of these checks matters. valueIsDifferent treats everything as changed
				// once changedElements is non-empty, and the put into changedElements below feeds
				// that. Values dropped by addValue or permission never reach the change check.
				if (addValue && havePermission(userSession, attrSecurityMap, nonPriKeyName, userGroupNameToIdMap, taxAttrVal, ownerFmtAttrCodeSetMap, joinColFnames) && valueIsDifferent(nonPriKeyValue, nonPriKeyName, itemMap, importOptions, changedElements)) 
				{
					CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(nonPriKeyName, nonPriKeyValue);
					returnMap.put(nonPriKeyName, formatAttrValue);
					changedElements.put(nonPriKeyName, nonPriKeyValue);
				}
			}
		}
		return returnMap;
	}

	/**
	 * Allowed by default. The owner-write flag is checked before canWrite. With a non-empty
	 * security map, an attribute missing from it is denied, while an empty or null map allows
	 * everything.
	 */
	private static boolean havePermission ( Bsession userSession, HashMap<Long, AttrSecurityObject> attrSecurityMap, String fName, HashMap<String, Long> userGroupNameToIdMap, String taxAttrVal, OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap, HashMap<String, String> joinColFnames)  throws Exception
	{
		boolean retVal = true;

		
		// system user skips permission checking
		if ( ! DataAccessHelper.isSystemUser( userSession.getBuser() ))
		{
			// join attributes are always writable
			if ( joinColFnames!=null  &&  joinColFnames.containsKey( fName) )
			{
				retVal = true;
			}
			else if ( null != attrSecurityMap  &&  attrSecurityMap.size() > 0 )
			{
				// The security map is keyed by format attribute id, not by field name.
				Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName( fName );
				
				
				AttrSecurityObject attrSecurityObj = attrSecurityMap.get(formatAttrId);
	
				// owner-write attributes are writable only if the user matches the item's tax owner
				if ( attrSecurityObj!= null &&  attrSecurityObj.getCanOwnerWrite() )
				{
					// The reassignment is local, so a caller's empty map stays empty and the
					// lookup repeats on each call. The map must not be null.
					if ( userGroupNameToIdMap.size() ==0 )
						userGroupNameToIdMap = getUserGroupNameToIdMap( userSession );
					
					boolean isOwner = repositoryItemFacade.isCurItemTaxOwnerMatchUserId( taxAttrVal, ownerFmtAttrCodeSetMap, userGroupNameToIdMap, userSession  );
					if ( ! isOwner )
						retVal = false;  //  skip writing to the db for this attr
				}
				else if ( attrSecurityObj!= null &&  ! attrSecurityObj.getCanWrite() ) 
				{
					retVal = false;  //  skip writing to the db for this attr	
				}
				else if (  attrSecurityMap != null && attrSecurityObj == null )  
				{
					retVal = false;  //  skip writing to the db for this attr	
				}
			}
		}
		return retVal;
	}

	/**
	 * Reads CLEAR_TEXT rather than its argument. Every brace is swapped, not just the outer ones:
	 * "{clear}" gives "[clear]" and "[clear]" gives "{clear}". A text starting with neither
	 * bracket comes back unchanged, so both clear texts are then equal.
	 */
	private static String constructAltClearText(String value)
	{
		// swap curly braces for square brackets, or square brackets for curly braces
		String altClearText = CLEAR_TEXT;
		if ( altClearText.startsWith("{") )
		{
			altClearText = altClearText.replaceAll("\\{", "\\[");
			altClearText = altClearText.replaceAll("\\}", "\\]");
		}
		else if ( altClearText.startsWith("[") )
		{
			altClearText = altClearText.replaceAll("\\[", "\\{");
			altClearText = altClearText.replaceAll("\\]", "\\}");
		}
		return altClearText;
	}

	private static boolean isClearText(String value) 
	{
		boolean retValue = false;
		// Only a whole-cell match counts, ignoring case: "{CLEAR}" and "[Clear]" match, but "
		// {clear}" or "x{clear}" do not. The value must not be null.
		if (value.equalsIgnoreCase(CLEAR_TEXT) ||
			value.equalsIgnoreCase(ALT_CLEAR_TEXT) ) 
			{
				retValue = true;
			}
		return retValue;
	}

	private static boolean isEmpty(String value) 
	{
		boolean retValue = false;
		if (null == value || value.trim().length() == 0) 
		{
			retValue = true;
		}
		return retValue;
	}

	private static boolean valueIsDifferent(String nonPriKeyValue, String nonPriKeyName, HashMap<String, CustomFormatAttrValue> itemMap, ImportOptionsObj importOptions, HashMap<String, String> changedElements) throws Exception 
	{
		boolean retValue = false;

		if (!importOptions.getCheckForChangedDataBeforeUpdate()) 
		{
			// no change check requested, always set value
			retValue = true;
		}
		else if (changedElements.size() > 0) 
		{ // If changed value details already set, ok to change
			retValue = true;
		}
		else 
		{
			String faValue = "";

			// determine existing value for this format attribute (on item)
			CustomFormatAttrValue formatAttrValue = itemMap.get(nonPriKeyName);

			// Only the incoming value is XML-escaped before the comparison; the stored value is
			// compared as stored. Whitespace-only values count as empty on both sides.
			if (formatAttrValue == null) 
			{
				// Item doesn't currently have a value for this attribute.
				if (isEmpty(nonPriKeyValue))
				{
					// no new value and none present on item, so no change
					retValue = false;
				}
				else
				{
					// Attribute has new value
					retValue = true;
				}
			}
			else 
			{
				// Item has value for attribute. see if it's the same as new value
				faValue = formatAttrValue.getValue();

				// BEFORE we look, replace any embedded XML special chars in the value
				nonPriKeyValue = XMLUtils.substituteXmlSpecialChars(nonPriKeyValue);
			
				// values are compared trimmed
				if (isEmpty(faValue) && isEmpty(nonPriKeyValue))
				{
					// neither value present, no change
					retValue = false;
				}
				else if (isEmpty(faValue) && !isEmpty(nonPriKeyValue))
				{
					// no existing value, but a new value: changed
					retValue = true;
				}
				else if (!isEmpty(faValue) && isEmpty(nonPriKeyValue))
				{
					// existing value, but no new value: changed
					retValue = true;
				}
				else if (! faValue.trim().equals(nonPriKeyValue.trim()) )
				{
					// different values: changed
					retValue = true;
				}
			}
		}
		return retValue;
	}

	/**
	 * Unlike the other overload, this one has no clear value list, permission check or change
	 * check. An empty value with keepValuesInd 1 is always skipped.
	 */
	private static HashMap<String, CustomFormatAttrValue> updateItemAttrValues(
			HashMap<String, CustomFormatAttrValue> itemMap, 
			HashMap<String, String> nonPriKeyValues,
			ArrayList<String> nonExtPriKeyNames, String extAttrColName, 
			HashMap<String, Long> syncOptionInds,
			ArrayList<String> mediaAttrList, MasterDetailObject mdo,
			int keepValuesInd, Connection conn) throws Exception 

	{
		HashMap<String, CustomFormatAttrValue> returnMap = itemMap;
		boolean addValue = true;

		Iterator<String> iter = nonPriKeyValues.keySet().iterator();
		while (iter.hasNext()) {
			String nonPriKeyName = iter.next();

			// selects for non-priKey and extAttr only
			if (nonExtPriKeyNames.contains(nonPriKeyName)	||
				nonPriKeyName.equals(extAttrColName))
			{
				addValue = true;

				if (!nonPriKeyName.equalsIgnoreCase("PLT_ITEM_ID")) 
				{
					String nonPriKeyValue = nonPriKeyValues.get(nonPriKeyName);		

					// The extension suffix is removed before the sync option lookup, so options
					// must be keyed by the truncated name.
					nonPriKeyName = truncateExtAttrExtension( nonPriKeyName);

					Long syncOptionInd = syncOptionInds.get(nonPriKeyName);
					if (syncOptionInd != null && syncOptionInd <= 0) 
					{ 
						continue;
					}

					if (isMediaAttr(nonPriKeyName, mediaAttrList)) 
					{
						nonPriKeyValue = convertMediaValue(nonPriKeyValue);
					}
					if (syncOptionInd != null && syncOptionInd.intValue() == 2) 
					{ // Merge repeatable field with existing value ...
						nonPriKeyValue = mergeRepeatableField(nonPriKeyName, nonPriKeyValue, itemMap, mdo);
					}

					// if keepValuesInd = 1, fields are only added/changed if they have a value
					if (nonPriKeyValue != null && !nonPriKeyValue.equals("") || keepValuesInd != 1) 
					{
						if (nonPriKeyValue != null && isClearText(nonPriKeyValue)) 
						{
							// clear text string alone in a cell
							nonPriKeyValue = "";
						}
						else
						{
							// In case we had a NULL indicator value, handle it
							if( DataAccessHelper.isNullSequence(nonPriKeyName, nonPriKeyValue) )
							{
								// do not include attribute value in map
								addValue = false;
							}
						}
					}
					else 
					{
						addValue = false;  // do not include attribute value in map
					}

					if (addValue) 
					{
						// make sure column names inserted into collection are transformed to format attribute names.
						CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(composeBasicFmtAttrSysName(nonPriKeyName), nonPriKeyValue);
						// Different extension columns of one attribute collapse onto the same key,
						// and the one iterated last wins.
						returnMap.put(composeBasicFmtAttrSysName(nonPriKeyName), formatAttrValue);
					}
				}
			}
		}
		return returnMap;
	}

	/**
	 * Takes an extension attr name such as F_21_EXT_ATTR18 
	 * @param name
	 * @return F_21
	 * @throws Exception
	 */
	private static String composeBasicFmtAttrSysName(String name) throws Exception 
	{
		// "F_21_EXT_ATTR18" becomes "21_EXT_ATTR18", the underscore is at 2, and the result is
		// "F_21". "F_21" has no further underscore and is returned unchanged. The first two
		// characters are not checked, and a name shorter than two characters throws.
		String returnVal = name;

		String tmp = name.substring(2);
		int underscorePos = tmp.indexOf("_");

		if (underscorePos > 0) 
		{
			returnVal = "F_" + tmp.substring(0, underscorePos);
		}
		return returnVal;
	}

	/**
	 * Sets the primary key values on the item, using default values and job overrides.
	 * 
	 * @param itemMap
	 * @param priKeyNames
	 * @param priKeyValues
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, CustomFormatAttrValue> setPriKeyValues(HashMap<String, CustomFormatAttrValue> itemMap, HashMap<Long, String> priKeyNames, HashMap<String, String> priKeyValues, HashMap<String, String> attrDefaultMap, HashMap<String, String> attrDefaultOverrideMap) throws Exception 
	{
		HashMap<String, CustomFormatAttrValue> returnMap = itemMap;

		Iterator<Long> iter = priKeyNames.keySet().iterator();
		while (iter.hasNext()) {
			Long priKeyNum = iter.next();
			String priKeyName = priKeyNames.get(priKeyNum);
			String priKeyValue = priKeyValues.get(priKeyName);
			if (priKeyValue == null) 
			{  
				priKeyValue = getAttrDefaultValue(priKeyName, attrDefaultMap);
			}
			// check to see if the job has an override on this value.
			if (attrDefaultOverrideMap.containsKey(priKeyName)) 
			{
				// A job override replaces even a value supplied in priKeyValues, and the default
				// is consulted only when none was supplied.
				priKeyValue = attrDefaultOverrideMap.get(priKeyName);
			}
			CustomFormatAttrValue formatAttrValue = new CustomFormatAttrValue(priKeyName, priKeyValue);

			returnMap.put(priKeyName, formatAttrValue);
		}
		return returnMap;
	}

	/**
	 * Reads the primary key values from the result set; the column names may be
	 * mapped to PLT column names of a view.
	 * 
	 * @param priKeyNames
	 * @param priKeyValues
	 * @param rs
	 * @param autoGenColName
	 * @param jobId
	 * @param attrDefaultOverrideMap
	 * @return
	 * @throws Exception
	 */
	private static HashMap<String, String> setPriKeyValues(
			HashMap<Long, String> priKeyNames, HashMap<String, String> priKeyValues, 
			ResultSet rs, 
			String autoGenColName, 
			Long jobId,long pltId,
			Connection conn, ArrayList<ParentValueInfo> parentPviList, HashMap<String, 
			String> attrDefaultOverrideMap, BimportConfigDetail icd, ImportOptionsObj importOpts ) throws Exception 
	{
		HashMap<String, String> returnMap = priKeyValues;
		ParentValueInfo pvi = null;
		Iterator<Long> priKeyIter = priKeyNames.keySet().iterator();
		while (priKeyIter.hasNext())
		{
			Long colNum = priKeyIter.next();
			String colName = priKeyNames.get(colNum); // may be for example PLT_F_1234
			String colNameForRS = colName;
			
			
			// with a PLT view, look up the mapped PLT column name
			if ( importOpts.getViewPltTableName() != null && importOpts.getViewPltTableName().length() > 0  )
			{
					colNameForRS = importOpts.getFNameToPltColNameMap().get( colName  );
			}
			String langCol = colName;
			
			// Any exception in this block, including from handleValueAlterations, goes to the
			// catch below.
			try
			{
				
		
	
				String value = rs.getString(colNameForRS);
	
				logger.log(Level.INFO, colName + "[" + value + "]");
	
				// Order: alterations first, then the job override, then the default, and the
				// default only if the value is still null or empty.
				value = handleValueAlterations( value, colName, autoGenColName, jobId, pltId, parentPviList, conn );
	
				if (attrDefaultOverrideMap != null && attrDefaultOverrideMap.containsKey(colName)) 
				{
					value = attrDefaultOverrideMap.get(colName);
				}
	
	
				if ( value == null || value.length()==0)
				{
					value = findDefaultValue( SyncInJobSetting.getInstance().getAttrDefaultMap( jobId ), colName);
				}
				
				logger.log(Level.INFO, " after handleValueAlterations: " + colName + "[" + value + "]");
	
				
				boolean isDefaultLang = SyncInJobSetting.getInstance().getIsDefaultLanguage( jobId );
				if (isDefaultLang ) 
				{
					// Values are stored XML-escaped.
					returnMap.put( langCol, XMLUtils.substituteXmlSpecialChars(value) );
				} 
				else 
				{
					// non-default import language: use the language-specific column name
					langCol = handleMultiLanguage( colName, jobId  );
					returnMap.put( langCol, XMLUtils.substituteXmlSpecialChars(value));
					
					handleDefaultLangValue( jobId, returnMap, langCol, colName,XMLUtils.substituteXmlSpecialChars(value));
	
				}
			}
			catch  ( Exception e)
			{
				// With both parentPviList and icd set, the exception is swallowed even when no
				// parent value is found, and nothing is stored for the column.
				if ( parentPviList != null  &&  icd != null )
				{
					// take the value from the parent linked through the join column
						HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
	
						// thisNode must be found, or the catch itself throws.
						ICDNodeObj thisNode = findIcdInOrderMap( icd,  icdOrderMap);
						if (thisNode.getJoinColsMap() != null)
						{					
							Long thisJCparentLinkRelId = findParentLinkRelForChildJoinCol ( colName,  thisNode  );
							if ( thisJCparentLinkRelId != null )
							{
								boolean found = false;
								Iterator<ParentValueInfo> iter = parentPviList.iterator();
								while ( ! found && iter.hasNext( )  )
								{
									pvi = iter.next();				
									if    (  pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue() )
									{
										found = true;
										String parentFname = getParentFName ( pvi , colName);
										// The parent value is stored without XML escaping, under
										// langCol as it stood when the exception occurred.
										returnMap.put( langCol, pvi.getLRParentValues().get( parentFname ) );
									}				
								}
							}		
						}				
						
				}
				else 
				{	
						// use the job's default value for the field, if one is defined
						String val = findDefaultValue( SyncInJobSetting.getInstance().getAttrDefaultMap( jobId ), colName);
						if ( val != null )
						{
							// The default is stored under the plain column name and unescaped;
							// without a default the original exception propagates.
							returnMap.put( colName, val );
						}
						else
							throw e;
				}
			}
		}
		return returnMap;
	}

	/**
	 * Appends the selected import language to the column name of a multi-language
	 * format attribute that has no code set.
	 */
	private static String handleMultiLanguage(  String colName, Long jobId  ) throws Exception 
	{
		String retValue = colName;
		String language = SyncInJobSetting.getInstance().getMultiLanguageSelection( jobId  );
		if ( language != null  &&  language.trim().length() > 0 )
		{
			// "F_1234" with selection "EN" gives "F_1234_EN". This applies only when the
			// multi-language indicator is 1 and there is no code set. The selection is appended
			// untrimmed.
			BformatAttr fa = fmtAttrManager.getFormatAttrObj( EPIMUtility.getFormatAttrIdFromFName(colName) );
			if ( fa != null  &&  fa.getMultiLangSupportInd() !=null  &&  fa.getMultiLangSupportInd().intValue() == 1)
			{
				if ( fa.getBcodeSet() == null  ||  fa.getBcodeSet().getCodeSetId() == null )
					retValue += "_" + language;
			}
		}
		return retValue;
	}

	/**
	 * Returns the parent field name that the join columns map to the given child field name.
	 * @param pvi
	 * @param colName
	 * @return
	 * @throws Exception
	 */
	private static String getParentFName ( ParentValueInfo pvi, String colName)  throws Exception
	{
		// Returns "" rather than null when no join column matches.
		String retValue = "";
		boolean found = false;
		if (  pvi != null  && colName != null    && pvi.getLRJoinColFnames() != null )
		{						
			Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
			while (  ! found &&  iter.hasNext() )
			{
				String childFname = iter.next();
				String parentFname = pvi.getLRJoinColFnames().get( childFname );
				
				if ( childFname.equals( colName ))
				{
					found = true;
					retValue = parentFname;
				}				
			}
		}
		return retValue;
	}

	/**
	 * Given colName (child field) find the corresponding parent link relationship and return its id.
	 */
	private static Long findParentLinkRelForChildJoinCol( String colName, ICDNodeObj thisNode ) throws Exception
	{
		// The first match wins across parent repositories in map iteration order. The match is
		// exact and case-sensitive.
		boolean found = false;
		Long retValue = null;
		
		if ( thisNode.getJoinColsMap() != null) 
		{
			Iterator<Long> iter = thisNode.getJoinColsMap().keySet().iterator();
				while ( ! found && iter.hasNext() )
				{
					Long parentRepoId = iter.next();
					ArrayList<ICDNodeJoinCol> jcList = thisNode.getJoinColsMap().get( parentRepoId  );
					if ( jcList != null )
					{
						Iterator<ICDNodeJoinCol> jcIter = jcList.iterator();
							while ( ! found && jcIter.hasNext() )
							{
								ICDNodeJoinCol jc = jcIter.next();
								if ( jc.getChildJoinColFname().equals( colName ) )
								{
									found = true;
									retValue = jc.getLinkRelId();
								}
							}
					}
				}
		}

		return retValue;
	}

	private static String findDefaultValue(HashMap<String, String> attrDefaultMap, String colName) throws Exception
	{
	
		String defaultValue = null;
		boolean defaultFound = false;
	
		if ( attrDefaultMap != null  && attrDefaultMap.size()>0 )
		{
			Iterator<String> it = attrDefaultMap.keySet().iterator();
			while ( it.hasNext() && ! defaultFound )
			{
				String fName = it.next();
				// The match ignores case; if keys differ only in case, iteration order decides
				// which one is used. Returns null when absent.
				if ( fName.equalsIgnoreCase( colName  ))
				{
					defaultValue = attrDefaultMap.get( fName );
					defaultFound = true;  // only the first match is used
				}
			}
		}
		return defaultValue;
	}

	private static boolean shouldLookUpParentValue(String colName, ArrayList<ParentValueInfo> parentPviList)	
	{
		boolean retVal = false;
		
		logger.log(Level.INFO, " enter " + colName);

		if ( parentPviList != null  && parentPviList.size() > 0 )
		{
			Iterator<ParentValueInfo> iter = parentPviList.iterator();		
			boolean done = false;
			while ( ! done && iter.hasNext() )
			{
				// The first parent info whose join columns contain colName decides, matching
				// exactly.
				ParentValueInfo pvi = iter.next();  // one for an existing parent link rel
			
				if ( pvi != null  &&  pvi.getLRJoinColFnames() != null )
				{
					Iterator<String> iter2 = pvi.getLRJoinColFnames().keySet().iterator();
					while ( iter2.hasNext() && ! done )
					{
						String childJoinFname = iter2.next();
		
						if (  childJoinFname.equals( colName  ))
						{
							// the column is a child join column, so its value comes from the parent
							done = true;	
							retVal = true;					}
					}
				}
			}
		}


		logger.log(Level.INFO, " exit " + colName);

		return retVal;
	}

	private static String lookUpParentValue(String colName, ArrayList<ParentValueInfo> parentPviList)
	{
		String retVal = null;
	
		logger.log(Level.INFO, " enter " + colName);
	
		if ( parentPviList != null )
		{
			Iterator<ParentValueInfo> iterP = parentPviList.iterator();		
			boolean done = false;
			while ( ! done && iterP.hasNext() )
			{
				ParentValueInfo pvi = iterP.next(); 
	
				if ( pvi.getLRJoinColFnames()  != null )
				{
					Iterator<String> iter = pvi.getLRJoinColFnames().keySet().iterator();
					while ( iter.hasNext() && ! done )
					{
						String childJoinFname = iter.next();
						String parentJoinFname = pvi.getLRJoinColFnames().get( childJoinFname );
							
						if (  childJoinFname.equals( colName  )  )
						{
							// The search stops at the first match even if that parent has no
							// values, returning null.
							done = true;
										
							if ( pvi.getLRParentValues() != null )
							{
								retVal = pvi.getLRParentValues().get( parentJoinFname );
							}								
						}
					}
				}
			}
		}
	
	
		logger.log(Level.INFO, " exit " + colName);
	
		return retVal;
	}

	/**
	 * Adjusts a value read for a column: a NULL auto sequence value becomes null, clear text
	 * becomes empty, and an empty child join column takes the value of its parent.
	 * 
	 * @param value
	 * @param colName
	 * @param autoSeqColName
	 * @param jobId
	 * @param pltId
	 * @param parentPviList
	 * @throws Exception 
	 */
	private static String handleValueAlterations(String value, String colName, String autoSeqColName, Long jobId, long pltId, 
			ArrayList<ParentValueInfo> parentPviList, Connection conn ) throws Exception 
	{
		String returnValue = value;

		// Any value starting with "NULL", such as "NULL" or "NULL_5", is nulled only for the auto
		// sequence column. This runs before the empty check so the parent lookup can fill it.
		if (returnValue != null && returnValue.startsWith("NULL") && colName.equals(autoSeqColName)) 
		{
			returnValue = null;
		}

		if ( returnValue == null  ||  returnValue.trim().length()==0 )  
		{
			if ( shouldLookUpParentValue( colName, parentPviList ) )
			{
				returnValue = lookUpParentValue( colName, parentPviList );
				if( returnValue == null  ||  returnValue.trim().length()==0 )
				{
					// disable temp table cleanup for this job
					SyncInJobSetting.getInstance().setCleanupTempTables(jobId, false);
					logger.log(Level.SEVERE, "PARENT ID not found - pltId: " + pltId );

				}
				logger.log(Level.FINE, pltId + "  PLT; parentPriKeyValueMap: " + colName + " returnVal: " + returnValue );
			    
			}
		}
		else if ( returnValue != null && isClearText( returnValue ) )
		{
			// clear text string alone in a cell
			returnValue = "";
		}	
		
		return returnValue;
	}

    /**
     * Returns the value stored under "F_" plus the attribute's format attribute id. For example,
     * id 42 looks up "F_42". Returns null when taxNodeFa or the map is null, or when no key
     * matches.
     */
    private static String setTaxNode(BformatAttr taxNodeFa, HashMap<String, String> nonPriKeyValues)
                    throws Exception
    {
        String returnValue = null;
        if (taxNodeFa != null)
        {
            String taxNodeFName = "F_" + taxNodeFa.getFormatAttrId().intValue();
            if (nonPriKeyValues != null)
            {
                Iterator<String> nonPriKeyIter = nonPriKeyValues.keySet().iterator();
                boolean done = false;
                while (nonPriKeyIter.hasNext() && !done)
                {
                    String colName = nonPriKeyIter.next();
                    if (colName.equals(taxNodeFName))
                    {
                        done = true;
                        returnValue = nonPriKeyValues.get(colName);
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Fills itemMap in place and returns that same map. The value for each non-primary key is
     * chosen in order: the incoming value, else the attribute default, with a clear-text default
     * turned into "". An override then replaces whatever was chosen, even an incoming value. Media
     * conversion runs last, so it also applies to overridden values. An entry is added only when
     * havePermission passes; otherwise the attribute is left out of the map entirely.
     */
    private static HashMap<String, CustomFormatAttrValue> setNonPriKeyValues(HashMap<String, CustomFormatAttrValue> itemMap,
                                                                            ArrayList<String> nonPriKeyList,
                                                                            HashMap<String, String> nonPriKeyValues,
                                                                            ArrayList<String> mediaAttrList,
                                                                            HashMap<String,
                                                                                               String> attrDefaultMap,
                                                                            HashMap<String,
                                                                                               String> attrDefaultOverrideMap,
                                                                            Long jobId, Bsession userSession,
                                                                            HashMap<Long,
                                                                                               AttrSecurityObject> attrSecurityMap,
                                                                            HashMap<String,
                                                                                               Long> userGroupNameToIdMap,
                                                                            String taxAttrVal,
                                                                            OrderedHashMap<String,
                                                                                                       BcodeSetDetail> ownerFmtAttrCodeSetMap, HashMap<String, String> joinColFnames)
                    throws Exception
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        
        HashMap<String, CustomFormatAttrValue> returnMap = itemMap;
        Iterator<String> iter = nonPriKeyList.iterator();
        while (iter.hasNext())
        {
            String nonPriKeyName = iter.next();
            String npkNameToUse = nonPriKeyName;
            if (!isDefaultLang)
            {
                npkNameToUse = handleMultiLanguage(nonPriKeyName, jobId);
            }
            // Incoming values are looked up by the language-specific name. Defaults, overrides,
            // media and permission checks use the base name.
            String nonPriKeyValue = nonPriKeyValues.get(npkNameToUse);
            if (nonPriKeyValue == null)
            {
                // This runs only for a missing key or a null value. An empty string that is
                // present is kept as is.
                nonPriKeyValue = getAttrDefaultValue(nonPriKeyName, attrDefaultMap);
                if (nonPriKeyValue != null && isClearText(nonPriKeyValue))
                {
                    // a clear-text default value is stored as empty
                    nonPriKeyValue = "";
                }
            }
            // put in value from attrDefaultOverrideMap if it's there
            if (attrDefaultOverrideMap != null &&
                attrDefaultOverrideMap.containsKey(nonPriKeyName))
            {
                nonPriKeyValue = attrDefaultOverrideMap.get(nonPriKeyName);
            }

            if (isMediaAttr(nonPriKeyName, mediaAttrList))
            {
                nonPriKeyValue = convertMediaValue(nonPriKeyValue);
            }
            CustomFormatAttrValue formatAttrValue =
                new CustomFormatAttrValue(nonPriKeyName, nonPriKeyValue);
            if (havePermission(userSession, attrSecurityMap, nonPriKeyName, userGroupNameToIdMap,
                               taxAttrVal, ownerFmtAttrCodeSetMap, joinColFnames))
            {
                returnMap.put(npkNameToUse, formatAttrValue);
                if (!isDefaultLang)
                {
                    handleDefaultLangValue(jobId, returnMap, npkNameToUse, nonPriKeyName,
                                           formatAttrValue);
                }
            }
        }
        return returnMap;
    }

    /**
     * Also stores the value under the base name, but only when the job is in the default language
     * and the language-specific name differs from it.
     */
    private static void handleDefaultLangValue(Long jobId,
                                               HashMap<String, CustomFormatAttrValue> returnMap,
                                               String npkNameToUse, String npkName,
                                               CustomFormatAttrValue formatAttrValue)
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        if (isDefaultLang && !npkNameToUse.equals(npkName))
        {
            // this is also the default language
            returnMap.put(npkName, formatAttrValue);
        }
    }

    private static void handleDefaultLangValue(Long jobId, HashMap<String, String> returnMap,
                                               String npkNameToUse, String npkName, String value)
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        if (isDefaultLang && !npkNameToUse.equals(npkName))
        {
            // this is also the default language
            returnMap.put(npkName, value);
        }
    }

    /**
     * Reads every non-primary-key column of the current row into nonPriKeyValues and returns that
     * same map. Raw clear-text values go into clearValues. Names of columns read from the row go
     * into nonPriKeyNamesWithValues, always as base names. Join columns filled from parent values
     * go into joinColFnames instead.
     */
    private HashMap<String, String> setNonPriKeyValues(ArrayList<String> nonPriKeyList,
                                                       HashMap<String, String> nonPriKeyValues,
                                                       ResultSet rs, String autoGenColName,
                                                       Long jobId, long pltId,
                                                       ArrayList<ParentValueInfo> parentPviList,
                                                       HashMap<String, String> clearValues,
                                                       Connection conn,
                                                       ArrayList<String> nonPriKeyNamesWithValues,
                                                       boolean ignoreEmptyValues,
                                                       ImportOptionsObj importOpts, HashMap<String, String> joinColFnames) throws Exception
    {
        boolean isDefaultLang =
            SyncInJobSetting.getInstance().getIsDefaultLanguage(jobId);
        HashMap<String, String> returnMap = nonPriKeyValues;
        Iterator<String> nonPriKeyIter = nonPriKeyList.iterator();
        while (nonPriKeyIter.hasNext())
        {
            String colName = nonPriKeyIter.next();
            String colNameForRS = colName;
            // With a view table, the result set uses its own column names. So each F name is
            // translated through the view map before reading, but the map keys stay as F names.
            if (importOpts.getViewPltTableName() != null &&
                importOpts.getViewPltTableName().length() > 0)
            {
                // need to use translated colName in result set
                colNameForRS = importOpts.getFNameToPltColNameMap().get(colName);
            }
            String langCol = colName;
            try
            {
                String value = rs.getString(colNameForRS);
                logger.log(Level.INFO,
                           " 5879 setNonPriKeyValues colName: " + colName + ", value: " + value);
                // An empty value is skipped only if no parent value can replace it. Otherwise it
                // falls through so handleValueAlterations can supply the parent value.
                if (ignoreEmptyValues &&
                    (value == null || value.trim().length() == 0))
                {
                    if (!shouldLookUpParentValue(colName, parentPviList))
                    {
                        // empty value and no parent value to look up, so skip this column
                        logger.log(Level.INFO, " ignoreEmptyValues = true and value is empty");
                        continue;
                    }
                }
                // This is recorded before handleValueAlterations, so clearValues keeps the value
                // exactly as read.
                if (value != null && isClearText(value))
                {
                    clearValues.put(colName, value);
                }
                value =
        handleValueAlterations(value, colName, autoGenColName, jobId, pltId, parentPviList, conn);
                if (!isDefaultLang)
                {
                    langCol = handleMultiLanguage(colName, jobId);
                    handleDefaultLangValue(jobId, returnMap, langCol, colName, value);
                    returnMap.put(langCol, value);
                }
                else
                {
                    returnMap.put(colName, value);
                }
                // The join-column path in the catch below never adds to this list.
                nonPriKeyNamesWithValues.add(colName);
            }
            catch(Exception e)
            {
                // it's possible that this is a join column, since those aren't in the view.  if so,
                // look up the parent value.
                Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
                if (parentPviList != null && icdId != null)
                {
                    // Find the ICDNodeObj for the current ICD
                    BimportConfigDetail icd =
                        icFacade.getImportConfigDetail(icdId, bsession);
                    HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
                    ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
                    if (thisNode.getJoinColsMap() != null)
                    {
                        // find out what parentLinkRel this join column refers to
                        Long thisJCparentLinkRelId =
                            findParentLinkRelForChildJoinCol(colName, thisNode);
                        if (thisJCparentLinkRelId != null)
                        {
                            // find the PVI corresponding to this parentLinkRelId, so we can get the value
                            // for the join column
                            boolean found = false;
                            Iterator<ParentValueInfo> iter = parentPviList.iterator();
                            while (!found && iter.hasNext())
                            {
                                ParentValueInfo pvi = iter.next();
                                // Link relation ids are compared as int values, and the first
                                // matching parent value info wins.
                                if (pvi != null && 
                                    pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue())
                                {
                                    found = true;
                                    String parentFname = getParentFName(pvi, colName);
                                    returnMap.put(langCol, pvi.getLRParentValues().get(parentFname));
                                    joinColFnames.put(langCol, langCol);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Dynamic attributes are read after the regular columns, so a dynamic value overwrites a
        // regular value under the same key.
        Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
        if (icdId != null) {
            BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, bsession);
            if (icd.getAllDynamicAttrsInd() != null && icd.getAllDynamicAttrsInd() == 1) {
                ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
                HashMap<String, HashMap<String,String>>  repoDynAttrsMap = importOptions.getRepoDynAttrRestrictedNameFNameMap();
                if (repoDynAttrsMap != null) {
                    String repoName = icd.getBmasterRepository().getName();
                    HashMap<String, String> dynAttrsMap = repoDynAttrsMap.get(repoName);
                    if (dynAttrsMap != null && dynAttrsMap.size() > 0) {
                        try {
                            // The DynamicAttrs column holds XML with one child element per
                            // attribute. Element names map to F names through the repository's
                            // map.
                            String dynAttrValues = rs.getString("DynamicAttrs");
                            if (dynAttrValues != null) {
                                SAXBuilder builder = new SAXBuilder(); 
                                // These settings stop the parser from resolving external entities
                                // or loading an external DTD named in the column's XML.
                                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                Document doc = builder.build(new StringReader(dynAttrValues));
                                Element root = doc.getRootElement();
                                List<Element> children = root.getChildren();
                                Iterator<Element> iter = children.iterator();
                                while (iter.hasNext()) {
                                    Element el = iter.next();
                                    String name = el.getName();
                                    String langExt = getLangExt(name);
                                    String thisName = getStrippedName(name);
                                    String fName = dynAttrsMap.get(thisName); // F_1234 for instance
                                    if (fName != null) {
                                        // we know the internal fname for it - put in map
                                        String textValue = el.getText();
                                        // With no extension the value goes under the F name. With
                                        // a non-default extension it goes under F name plus "_"
                                        // plus that extension. For example, "fr" on F_1234 gives
                                        // F_1234_fr. An extension that is the default language
                                        // fits neither branch and is not stored.
                                        if (langExt != null && !isDefaultLang(langExt)) {
                                            // add language extension to fName
                                            returnMap.put(fName + "_" + langExt, textValue);
                                        } else if (langExt == null){
                                            // default lang
                                            returnMap.put(fName, textValue);
                                        }
                                    }
                                }   // end while (iter.hasNext())
                            }   // end if (dynAttrValues != null)
                        }   // end try - handling of dynamic attributes
                        catch(Exception ee) {
                            // keep going
                            System.out.println(ee.getMessage());
                        }
                    }   // end if (dynAttrsMap != null
                }   // end repoDynAttrsMap != null
            }   // end if allDynamicAttrsInd = 1
        }   // end if icdId != null
        return returnMap;
    }

    /**
     * Reads one table's columns (main or overflow) into nonPriKeyValues and returns that same map.
     * Primary key columns are skipped because every overflow table repeats them. Column names are
     * used as they are, with no view translation.
     */
    private HashMap<String, String> setNonPriKeyValuesOverflow(HashMap<String, String> nonPriKeyValues,
                                                               ResultSet rs, String autoGenColName,
                                                               Long jobId, long pltId,
                                                               ArrayList<ParentValueInfo> parentPviList,
                                                               HashMap<String,
                                                                                  String> clearValues,
                                                               Connection conn,
                                                               ArrayList<String> nonPriKeyNamesWithValues,
                                                               boolean ignoreEmptyValues,
                                                               ArrayList<String> priKeyNameList,
                                                               ArrayList<String> nonPriKeyNameList) throws Exception
    {
        HashMap<String, String> returnMap = nonPriKeyValues;
        Iterator<String> nonPriKeyIter = nonPriKeyNameList.iterator();
        while (nonPriKeyIter.hasNext())
        {
            String colName = nonPriKeyIter.next();
            if (priKeyNameList.contains(colName))
            {
                // primary keys are not set here
                continue;
            }
            String langCol = colName;
            try
            {
                String value = rs.getString(colName);
                logger.log(Level.INFO,
                           " 9144 setNonPriKeyValues colName: " + colName + ", value: " + value);
                // Unlike the main-table version, empty values are skipped here without checking
                // for a parent value.
                if (ignoreEmptyValues &&
                    (value == null || value.trim().length() == 0))
                {
                    logger.log(Level.INFO, " ignoreEmptyValues = true and value is empty");
                    continue;
                }
                if (value != null && isClearText(value))
                {
                    clearValues.put(colName, value);
                }
                value =
        handleValueAlterations(value, colName, autoGenColName, jobId, pltId, parentPviList, conn);
  
                // The language-specific name is always resolved here. handleDefaultLangValue then
                // also stores the value under the base name when the job is in the default
                // language and the two names differ.
                langCol = handleMultiLanguage(colName, jobId);
                returnMap.put(langCol, value);
                handleDefaultLangValue(jobId, returnMap, langCol, colName, value);
                nonPriKeyNamesWithValues.add(colName);
            }
            catch(Exception e)
            {
                // it's possible that this is a join column, since those aren't in the view.  if so,
                // look up the parent value.
                Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
                if (parentPviList != null && icdId != null)
                {
                    // Find the ICDNodeObj for the current ICD
                    BimportConfigDetail icd =
                        icFacade.getImportConfigDetail(icdId, bsession);
                    HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
                    ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
                    if (thisNode.getJoinColsMap() != null)
                    {
                        // find out what parentLinkRel this join column refers to
                        Long thisJCparentLinkRelId =
                            findParentLinkRelForChildJoinCol(colName, thisNode);
                        if (thisJCparentLinkRelId != null)
                        {
                            // find the PVI corresponding to this parentLinkRelId, so we can get the value
                            // for the join column
                            boolean found = false;
                            Iterator<ParentValueInfo> iter = parentPviList.iterator();
                            while (!found && iter.hasNext())
                            {
                                ParentValueInfo pvi = iter.next();
                                if (pvi != null && 
                                    pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue())
                                {
                                    found = true;
                                    String parentFname = getParentFName(pvi, colName);
                                    returnMap.put(langCol, pvi.getLRParentValues().get(parentFname));
                                }
                            }
                        }
                    }
                }
            }
        }
        Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
        if (icdId != null) {
            BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, bsession);
            if (icd.getAllDynamicAttrsInd() != null && icd.getAllDynamicAttrsInd() == 1) {
                ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
                HashMap<String, HashMap<String,String>>  repoDynAttrsMap = importOptions.getRepoDynAttrRestrictedNameFNameMap();
                if (repoDynAttrsMap != null) {
                    String repoName = icd.getBmasterRepository().getName();
                    HashMap<String, String> dynAttrsMap = repoDynAttrsMap.get(repoName);
                    if (dynAttrsMap != null && dynAttrsMap.size() > 0) {
                        try {
                            String dynAttrValues = rs.getString("DynamicAttrs");
                            if (dynAttrValues != null) {
                                SAXBuilder builder = new SAXBuilder(); 
                                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                Document doc = builder.build(new StringReader(dynAttrValues));
                                Element root = doc.getRootElement();
                                List<Element> children = root.getChildren();
                                Iterator<Element> iter = children.iterator();
                                while (iter.hasNext()) {
                                    Element el = iter.next();
                                    String name = el.getName();
                                    String langExt = getLangExt(name);
                                    String thisName = getStrippedName(name);
                                    String fName = dynAttrsMap.get(thisName); // F_1234 for instance
                                    if (fName != null) {
                                        // we know the internal fname for it - put in map
                                        String textValue = el.getText();
                                        if (langExt != null && !isDefaultLang(langExt)) {
                                            // add language extension to fName
                                            returnMap.put(fName + "_" + langExt, textValue);
                                        } else if (langExt == null){
                                            // default lang
                                            returnMap.put(fName, textValue);
                                        }
                                    }
                                }   // end while (iter.hasNext())
                            }   // end if (dynAttrValues != null)
                        }   // end try - handling of dynamic attributes
                        catch(Exception ee) {
                            // keep going
                            System.out.println(ee.getMessage());
                        }
                    }   // end if (dynAttrsMap != null
                }   // end repoDynAttrsMap != null
            }   // end if allDynamicAttrsInd = 1
        }   // end if icdId != null
        return returnMap;
    }

    /** 
     * If tci is null, return 100.  Otherwise, get the count of attribute column names
     * from tci, add the count from any tables in tci.overflowTciList, and return it.
     * @param tci
     */
    private int getOverflowAttrCount(TableColumnInfo tci) throws Exception
    {
        // As a worked count, a main table with 40 columns and two overflow tables with 30 and 25
        // gives 95.
        int retValue = 100;
        if (tci != null)
        {
            retValue = tci.getColumnNameList().size(); // attribute names in view
            if (tci.getOverflowTciList() != null) 
            {
                if (tci.getOverflowTciList().size() > 0)
                {
                    Iterator<TableColumnInfo> iter = tci.getOverflowTciList().iterator();
                    while(iter.hasNext())
                    {
                        TableColumnInfo aTci = iter.next();
                        retValue = retValue + aTci.getColumnNameList().size();
                    }
                }
            }
        }
        return retValue;
    }

    /**
     * Fills nonPriKeyValues from the main row and then from every overflow table, and returns that
     * same map. tci.getOverflowTciList() must not be null. overflowStmtMap must hold an entry for
     * each overflow table name, or the lookup below throws.
     */
    private HashMap<String, String> setNonPriKeyValuesOverflow(HashMap<String, String> nonPriKeyValues,
                                                               ResultSet rs, String autoGenColName,
                                                               Long jobId, long pltId,
                                                               ArrayList<ParentValueInfo> parentPviList,
                                                               HashMap<String,
                                                                                  String> clearValues, 
                                                               Connection conn,
                                                               ArrayList<String> nonPriKeyNamesWithValues,
                                                               boolean ignoreEmptyValues,
                                                               TableColumnInfo tci, HashMap<String, PrepStmtAndResultSet> overflowStmtMap)
        throws Exception
    {
        try
        {
            HashMap<String, String> returnMap = nonPriKeyValues;
            ArrayList<String> priKeyNameList = new ArrayList<String>();
            // The main table's primary key names are used to skip key columns in every overflow
            // table as well.
            priKeyNameList.addAll(tci.getPriKeyNames().values());
            nonPriKeyValues =
                    setNonPriKeyValuesOverflow(nonPriKeyValues, rs, autoGenColName, jobId, pltId,
                                               parentPviList, clearValues, conn,
                                               nonPriKeyNamesWithValues, ignoreEmptyValues,
                                               priKeyNameList, tci.getColumnNameList());
            Iterator<TableColumnInfo> tciIter = tci.getOverflowTciList().iterator();
            while(tciIter.hasNext())
            {
                TableColumnInfo aTci = tciIter.next();
                PrepStmtAndResultSet psRs = overflowStmtMap.get(aTci.getTableName());
                ResultSet rs2 = psRs.getRs();
                // Each call moves the overflow table's cursor forward one row. Its result set must
                // therefore be ordered so that its next row belongs to the same item as the
                // current main row.
                rs2.next();
                nonPriKeyValues =
                        setNonPriKeyValuesOverflow(nonPriKeyValues, rs2, autoGenColName, jobId, pltId,
                                                   parentPviList, clearValues, conn,
                                                   nonPriKeyNamesWithValues, ignoreEmptyValues,
                                                   priKeyNameList, aTci.getColumnNameList());
            }
            return returnMap;
        }
        catch(Exception e)
        {
            // Exceptions are rethrown unchanged to the caller.
            throw e;
        }
    }

   /**
    * Sets up the non-primary-key name/value pairs from the sparse columns of the primary language,
    * then adds any dynamic attribute values.
    * @return the filled nonPriKeyValues map
    */
   private HashMap<String, String> setNonPriKeyValuesSparse(ArrayList<String> nonPriKeyList, HashMap<String, String> nonPriKeyValues, ResultSet rs, String autoGenColName,
                                                    Long jobId, long pltId, ArrayList<ParentValueInfo> parentPviList, HashMap<String, String> clearValues, Connection conn, ArrayList<String> nonPriKeyNamesWithValues,
                                                    HashMap<Long,String> sparseColsMap)
      throws Exception
   {
      // This is the caller's map, not a copy, so every put below also changes nonPriKeyValues.
      HashMap<String, String> returnMap = nonPriKeyValues;
      // should always have a sparse columns map for the primary language at this point
      String colsStr = sparseColsMap.get(new Long(pltId));
      StringTokenizer st = new StringTokenizer(colsStr, ",", false);
      String colName = null;
      String token = null;
      String fName = null;
      while(st.hasMoreTokens()) {
         token = st.nextToken();
         // Each token has the form column=fName. For "COL3=Color", colName is "COL3" and fName is
         // "Color".
         colName = token.substring(0, token.indexOf("="));
         fName = token.substring(token.indexOf("=")+1);
         // Starts as fName so the catch block has a key to use if an exception occurs before
         // handleMultiLanguage runs.
         String langCol = fName;
         try {
               String value = rs.getString(colName);
               logger.log(Level.INFO, " 8968 setNonPriKeyValuesSparse colName: "+colName+", value: "+value);
               if(isClearText(value)) {
                  // Keyed by result set column name, holding the unaltered value. The value still
                  // goes through handleValueAlterations below.
                  clearValues.put(colName, value);
               }
               value = handleValueAlterations(value, fName, autoGenColName, jobId, pltId, parentPviList, conn);
               langCol = handleMultiLanguage(fName, jobId);
               returnMap.put(langCol, value);
               // if language is default, then we ALWAYS put it in the non-lang col.
               handleDefaultLangValue(jobId, returnMap, langCol, fName, value);
               
               // Only reached when every step in the try succeeded. Values filled from a parent in
               // the catch block are not recorded here.
               nonPriKeyNamesWithValues.add(fName);
         }
         // when there is a missing column it means the child is putting the parent value in the join col
         // example: when UPC col has specified Ref Fname E.g. ..."TaxNode..String..1041.."...
         // Backup solution: look in pvis and then set the value same as in the pvi entry for the col's join col:
         // col rel is RtgFName.String  link rel is -> RtgFName.TypeCode (String <- TypeCode)
         // Basically we are saying the join col's value is not in a column, but it is the same as one of the parent's rollup values
         catch(Exception e) {
            // Any exception in the try lands here, not only a missing column.
            Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
            if(parentPviList != null && icdId != null) {
               BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, bsession);
               HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
               ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
               // is this column a join col of a child?
               if(thisNode.getJoinColsMap() != null) {
                  // find the parentlinkrelid for this column
                  Long thisJCparentLinkRelId = findParentLinkRelForChildJoinCol(colName, thisNode);
                  // did we find the parent linkrel for this col?
                  if(thisJCparentLinkRelId != null) {
                     // find the matching linkrel pvi and get the appropriate LR parent value for this col 
                     boolean found = false;
                     Iterator<ParentValueInfo> iter = parentPviList.iterator();
                     // Only the first entry whose link relationship matches is used. The Long ids
                     // are compared by their int values.
                     while(!found && iter.hasNext()) {
                        ParentValueInfo pvi = iter.next();
                        if(pvi != null && pvi.getLinkRelId().intValue() == thisJCparentLinkRelId.intValue()) {
                           found = true;
                           String parentFname = getParentFName(pvi, colName);
                           // set the value as the LR parent FName in this column that matches our join col in question
                           returnMap.put(langCol, pvi.getLRParentValues().get(parentFname));
                        }
                     }   
                  }
               }
            }
         }
      }      
      
      // lastly, if we have any kind of dynamic attribute configuration,
      //    process it here.
      Long icdId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
      // Dynamic attributes are handled once per call, after all sparse columns.
      if(icdId != null) {
         BimportConfigDetail icd = icFacade.getImportConfigDetail(icdId, bsession);
         // A null indicator is treated the same as off.
         if(icd.getAllDynamicAttrsInd()!=null && icd.getAllDynamicAttrsInd().intValue() == 1){
            ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
            HashMap<String,HashMap<String,String>>repoDynAttrsMap = importOptions.getRepoDynAttrRestrictedNameFNameMap();
            if(repoDynAttrsMap != null){
               String repoName = icd.getBmasterRepository().getName();
               HashMap<String,String> dynAttrsMap = repoDynAttrsMap.get(repoName);
               if(dynAttrsMap != null && dynAttrsMap.size()>0){
                  // ok, here we take the DynamicAttrs field which is a blob of xml
                  // from the resultset (existence of resultset col that is DynamicAttrs
                  // indicates there are values) and spill it in to our ICD to load in
                  try {
                     // An exception from reading the column or parsing the XML is printed, and the
                     // sparse values already placed in returnMap are still returned.
                     String dynAttrValues = rs.getString("DynamicAttrs");
                     if(dynAttrValues!=null){
                        // read the dynattrs xml resultset blob and create the element value
                        // pairs.     
                        SAXBuilder builder = new SAXBuilder();
                        // no DOCTYPE, so no external entities
                        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                         Document doc = builder.build(new StringReader(dynAttrValues));
                         Element root = doc.getRootElement();         
                         List<Element>children = root.getChildren();
                         Iterator<Element> iter = children.iterator();
                         while(iter.hasNext()){
                            Element el = iter.next();
                            // the children's element names hold the attribute names,
                            // their text holds the values
                            String name = el.getName();
                            // names may carry an _ML_<ext>_ prefix, so get the ext, strip it,
                            // then look up the formatted fname which will NOT have that _ML_ prepend
                            String langExt = getLangExt(name);
                            String thisName = getStrippedName(name);
                            // Element names with no entry in dynAttrsMap are ignored.
                            fName = dynAttrsMap.get(thisName);
                             if(fName != null){
                                String textValue = el.getText();
                                // if is not default lang and lang ext NOT null, then add that to fname
                                if(langExt!=null && !isDefaultLang(langExt)){
                                   returnMap.put(fName +"_"+langExt, textValue);
                                }
                                else if(langExt==null){
                                   // no language prefix: just add regular nonlang fname
                                   returnMap.put(fName, textValue);   
                                }
                             }
                         }  // done w/ all elements in dynattr field retrieved via this resultset.        
                     }
                  }
                  catch(Exception ee){
                     // no DynamicAttrs column in the result set or unparsable xml
                     System.out.println(ee.getMessage());
                  }
               }
            }
         }                  
      }   
      return returnMap;
   }

   // helpers for language-specific dynamic attributes
   private String getLangExt(String name) {
      String retValue = null;
      if(name!=null && name.startsWith("_ML_")){
         // Expects names shaped _ML_<ext>_<name>. The search starts at index 5 so the ext has at
         // least one character. For "_ML_fr_Color", pos is 6 and the ext is "fr".
         int pos = name.indexOf("_",5);
         String ext = name.substring(4, pos);
         retValue = ext;
      }
      return retValue;
   }

   // used in dynamic attributes handling
   private boolean isDefaultLang(String ext) {
      boolean retVal = false;
      if(ext != null){
         HashMap<String, Blanguage> langExtHash = DataCacheManager.getLanguageExtHash(); 
         Blanguage lang = langExtHash.get(ext);
         // Only a default indicator of exactly 1 marks the default language.
         if(lang.getDefaultInd()!=null && lang.getDefaultInd().intValue()==1){
            retVal = true;
         }
      }
      return retVal;
   }

   private String getStrippedName(String name) {
   String retValue = name;
   if(name!=null && name.startsWith("_ML_")){
      // Keeps what follows the underscore after the ext, so "_ML_fr_Color" becomes "Color". Names
      // without the _ML_ prefix pass through unchanged.
      int pos = name.indexOf("_",5);
      String ext = name.substring(pos+1);
      retValue = ext;
   }
   return retValue;
}

   // reads the EXT_<n> columns from extAttrStartColNum onward, one row map per column with a value
   private static HashMap<String, HashMap<String, String>> setNonPriKeyValuesExtended(HashMap<String, String> attrNamesMap, ResultSet rs, int importConfigOrderNum, String extAttrStartColName, String extAttrEndColName, String attrNameCol, String attrValueCol,
                                                  String taxNodeValue, MasterRepositoryObject mro, BlinkRelationship linkRel, String taxNodeColName, String taxNameColName, String taxNameValue, int extAttrStartColNum, ArrayList<String> extAttrList, String typeCode, Bsession bsession, Session session)
      throws Exception
   {
      //  if taxNodeColName.length() > 0, we are ASSUMING it has a ref col and we should THEN get the taxnodevalue from that col
      //  regardless of what was passed in in the taxNodeValue param.
      if(taxNodeColName.length()>0){
         // If the column can't be read, the taxNodeValue passed in is kept.
         try {
         	taxNodeValue = rs.getString(taxNodeColName);
         }
         catch(Exception e){
         	// unable to get ref value.  In this case we will set it to taxnodevalue that was passed in
         }
      }
      HashMap<String, HashMap<String, String>> returnMap = new HashMap<String, HashMap<String, String>>();
      // Ex attName: R3_EXT_10
      String rowPrefix = "Row";
      String prefix = "EXT_";
      String attrNamesPrefix = "R"+importConfigOrderNum+"_";
      boolean done = false;
      // Columns are walked from extAttrStartColNum upward. The walk stops at the first EXT_<n>
      // with no name in attrNamesMap, after reading a column whose name equals extAttrEndColName,
      // or, for typeCode 3 or 4, just before that end column.
      while(!done) {
         // Ex key: Row10, Row11...      
         //   rowMap will hold the returning name="ExtendedAttrName" pairs and name="ExtendedAttrValuStringValue"
         HashMap<String, String> rowMap = new HashMap<String, String>();
         String colName = prefix+extAttrStartColNum;
         // With importConfigOrderNum 3 and column 10, the key is "R3_EXT_10".
         String extAttrName = attrNamesMap.get(attrNamesPrefix+colName);
         if(extAttrName != null && !isExclusiveEndColName(extAttrName, extAttrEndColName, typeCode)) {
            // found an extended attribute name
            String value = rs.getString(colName);
            
            // A value starting with "NULL" counts as no value, and the row is skipped.
            if(value != null && value.startsWith("NULL")) {
               value = null;
            }
            
            // if we have a value for this row, then let's add it to the rowMap w/ appropriate keys
            //    (otherwise screws up sparse format files where many rows may have null value plhrs)
            if(value != null && value.trim().length() > 0) {
               // A clear-text value is kept as an empty string rather than skipped.
               if(isClearText(value)) {
                  value = "";
               }
               rowMap.put(attrNameCol, extAttrName);
               rowMap.put(attrValueCol, value);
               rowMap.put(taxNameColName, taxNameValue);
               rowMap.put(taxNodeColName, taxNodeValue);
               // at this point rowMap is full with the name/value pair for this row/name/value attribute
               returnMap.put(rowPrefix+extAttrStartColNum, rowMap);
            }
            // The counter only advances when a name was found. A missing name ends the loop at
            // line 263.
            extAttrStartColNum++;
            // do we need to stop looking for extended Attrs?
            if(extAttrEndColName != null && extAttrName.equals(extAttrEndColName)) {
               done = true;
            }         
         }
         // no more extended attrs to get
         else {
            done = true;
         }
      }
      return returnMap;
   }

   // for typeCodes 3 and 4 the end column itself is not read
   private static boolean isExclusiveEndColName(String colName, String endColName, String typeCode) throws Exception {
   	boolean retVal = false;
   	// The type code is trimmed before comparing, so " 3" matches.
   	if(typeCode!=null && (typeCode.trim().equals("3")||typeCode.trim().equals("4"))){
   		if(endColName!=null && colName.equals(endColName)){
   			retVal = true;
   		}
   	}
   	return retVal;
   }

   private static String getAttrDefaultValue(String fmtAttrName, HashMap<String, String> attrDefaultMap) 
   throws Exception
{
      return attrDefaultMap.get(fmtAttrName);
   }

	public boolean syncInFinalizeMultiThread(Long jobId, BjobHistory theSyncInHistoryVO) throws CatalogException {
		logger.log(Level.INFO, "Enter jobId = " + jobId);
		CustomHibernateSession chSession = null;
		CustomDbConnection customConnection = null;
		Connection conn = null;
		Transaction trx = null;
		boolean batchStarted = false;
		boolean multipleRepoImportDone = false;
		try {
			factory = DataAccessManager.getFactory();
			chSession = new CustomHibernateSession(factory);
			Session session = chSession.getSession();
			customConnection = new CustomDbConnection();
			conn = customConnection.getConnection();
			syncInHistoryVO = theSyncInHistoryVO;
			logFileWriter = SyncInJobSetting.getInstance().getLogFileWriter(jobId);
			Boolean inError = SyncInJobSetting.getInstance().isInError(jobId);
			ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);
			// If the history record lacks an id or a status, all status handling is skipped, but
			// the commit and the cleanup below still run.
			if ((this.syncInHistoryVO != null) && (this.syncInHistoryVO.getJobHistoryId() != null) && (this.syncInHistoryVO != null) && (this.syncInHistoryVO.getStatus() != null)) {
				Long status = this.syncInHistoryVO.getStatus();
				// A null inError flag counts as an error, because it falls through to the else
				// branch below.
				if ((inError != null) && (!inError.booleanValue())) {
					if ((status == EPIMConstants.SYNC_JOB_ABORT_ATTEMPT) || (status == EPIMConstants.SYNC_JOB_ABORTED)) {
						writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.aborted", bsession));
						this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORTED);
					} else if ((status == EPIMConstants.SYNC_JOB_ERROR) || (status == EPIMConstants.SYNC_JOB_QUEUE)) {
						writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession) + " SYNC_JOB_ERROR or SYNC_JOB_QUEUE status");
						this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					} else if ((status == EPIMConstants.SYNC_JOB_COMPLETED) || (status == EPIMConstants.SYNC_JOB_RUNNING) || (status == EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING)) {
						// A null import config id means a single-repository import, which goes
						// straight to completion. Otherwise the next config detail is synced in
						// batches.
						Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
						if (importConfigId != null) {
							BimportConfig iConfig = icFacade.getImportConfig(importConfigId, bsession);
							Date effectiveDate = null;
							String taxNodeValue = SyncInJobSetting.getInstance().getTaxNodeValue(jobId);
							HashMap<Long, TableColumnInfo> icUpdatesTableMap = SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(jobId);
							OrderedHashMap<String, String> attrNamesMap = SyncInJobSetting.getInstance().getAttrNamesMap(jobId);
							HashMap<Long, String> autoGenColNameMap = SyncInJobSetting.getInstance().getAutoSeqColNameMap(jobId);
							HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = null;
							Long importConfigDetailId = SyncInJobSetting.getInstance().getImportConfigDetailId(jobId);
							BimportConfigDetail icd = null;
							// Saved-set-only imports use the first detail with mapped columns. If
							// no detail has columns, anIcd is null and the next line throws.
							if (importOpts.getIsSavedSetOnly()) {
								BimportConfigDetail anIcd = findAlternateRepoIcd(iConfig);
								// tci is null when the updates map has no entry for this detail.
								// It is passed on as is.
								TableColumnInfo tci = icUpdatesTableMap.get(anIcd.getImportConfigDetailId());
								syncImportConfigSavedSetOnlyCompletion(iConfig, jobId, importOpts, theSyncInHistoryVO, tci, conn, session, bsession);
							} else {
								HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
								icd = getNextImportConfigDetailToProcess(importConfigDetailId, icdOrderMap);
								if (icd != null) {
									// The history is saved as IMPORT_CONFIG_RUNNING before batches
									// start, so the record shows this state while batches run.
									trx = session.beginTransaction();
									this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_IMPORT_CONFIG_RUNNING);
									session.saveOrUpdate(this.syncInHistoryVO);
									DataAccessHelper.commitHibernateTrx(trx);
									Bjob thisJob = jobsFacade.getJob(this.syncInHistoryVO.getBjob().getJobId(), bsession);
									thisJob.setStatus(new Long(EPIMConstants.JOB_STATUS_PROCESSING));
									thisJob.setBatchInd(new Long(1L));
									jobsFacade.storeJob(thisJob, bsession);
									DataAccessHelper.commitHibernateTrx(trx);
									String msg = theSyncInHistoryVO.getMessageId();
									writeLog(Calendar.getInstance().getTime() + ": " + msg + ": " + env.getMessageByLocale("catalog.syncIn.success", bsession));
									writeLog(Calendar.getInstance().getTime() + ": " + MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.processed", bsession), String.valueOf(this.syncInHistoryVO.getProcessingCount())) + "\n");
									writeLog(Calendar.getInstance().getTime() + ": " + "Begin SyncIn batches for: " + icd.getBmasterRepository().getName());
								}
								// This call is reached even when icd is null.
								int batchCount = syncImportConfigDetail(iConfig, icd, jobId, icUpdatesTableMap, importOpts, effectiveDate, taxNodeValue, theSyncInHistoryVO, attrNamesMap, autoGenColNameMap, joinColAutoSeqMap, conn, session, bsession);
								// Any batch started here means later work continues outside this
								// call. The completion, cleanup and log close below are then
								// skipped.
								if (batchCount > 0) {
									batchStarted = true;
								}
								conn.commit();
							}
						}
						// No batch was started, so nothing of this job is still pending and it is
						// marked completed.
						if (!batchStarted) {
							writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.success", bsession));
							this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
						}
					}
				} else {
					writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.failed", bsession) + " SYNC_JOB_ERROR");
					this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ERROR);
					// On error the history status is saved first, then the job is stored with
					// status -1 and no next execution time.
					updateSyncInHistoryStatus(session);
					Bjob job = jobsFacade.getJob(this.syncInHistoryVO.getBjob().getJobId(), bsession);
					job.setStatus(new Long(EPIMConstants.JOB_STATUS_ERROR));
					job.setNextExecutionTime(null);
					jobsFacade.storeJob(job, bsession);
				}
				if (!batchStarted) {
					writeLog(Calendar.getInstance().getTime() + ": " + MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.processed", bsession), String.valueOf(this.syncInHistoryVO.getProcessingCount())));
				}
			}
			// Commits whatever the branches above wrote on the JDBC connection.
			conn.commit();
			boolean doTest = false;
			if (doTest) {
				throw new Exception("deadlock");
			}
			// The error export, deletes, temp-file and saved-set cleanup below run only once no
			// batch is pending.
			if (!batchStarted) {
				if (importOpts.getShouldProduceExportOfErrors()) {
					PrintWriter errorFileWriter = SyncInJobSetting.getInstance().getErrorFileWriter(jobId);
					createErrorExport(importOpts, this.syncInHistoryVO.getBjob(), errorFileWriter, conn, session);
				}
				boolean canDelete = SyncInJobSetting.getInstance().getCanDelete(jobId);
				if (canDelete) {
					writeLog("\n" + Calendar.getInstance().getTime() + ": " + "Begin Process Items to be Deleted.");
					processDeletes(jobId, conn, bsession, session, logFileWriter);
				}
				ImportOptionsObj importOptions = SyncInJobSetting.getInstance().getImportOptions(jobId);
				if (importOptions.getShouldProduceSavedSetOfRemovedItems()) {
					Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
					// Multi-repository imports only log that the removed-items saved set is
					// unsupported. Single-repository imports produce it.
					if (importConfigId != null) {
						writeLog(env.getMessageByLocale(" ** Cannot produce SavedSet of Removed Items for multi-repo import at this time.", bsession));
					} else {
						produceSavedSetOfRemovedItems(this.syncInHistoryVO.getBjob(), importOptions.getRemovedItemsSavedSetName(), bsession);
					}
				}
				if (importOptions.getShouldDeleteCustomFile()) {
					FileUtility.deleteFile(importOptions.getImportFileName());
				}
				if ((importOptions.getIsSavedSetOnly()) && (importOptions.getTempSavedSetId() != null)) {
					savedSetFacade.deleteSavedSet(importOptions.getTempSavedSetId(), bsession);
					try {
						// Failures are ignored, including a missing table or a null saved set id,
						// so cleanup goes on.
						DataAccessHelper.dropTable("UPDATES_SAVEDSET_" + importOptions.getSavedSetId().intValue());
					} catch (Exception e) {}
				}
				Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
				if (importConfigId != null) {
					Long fileDefId = null;
					boolean doCleanup = SyncInJobSetting.getInstance().getCleanupTempTables(jobId);
					if (doCleanup) {
						dropImportConfigTables(jobId, conn, bsession);
					}
					// Validation population jobs keep their import config and file definition.
					if (!jobsFacade.isSpecialPopulationJob(this.syncInHistoryVO.getBjob(), "_VALIDATION")) {
						BimportConfig ic = icFacade.getImportConfig(importConfigId, bsession);
						if ((ic != null) && (ic.getBfileDefinition() != null)) {
							fileDefId = ic.getBfileDefinition().getFileDefinitionId();
						}
						// Only type codes 1 and 7 have their import config deleted. The file
						// definition is deleted as well when one is attached.
						if ((ic != null) && (ic.getTypeCode() != null) && ((ic.getTypeCode().intValue() == 1) || (ic.getTypeCode().intValue() == 7))) {
							icFacade.deleteImportConfig(importConfigId, bsession);
							if (fileDefId != null) {
								DsnFacade.getInstance().deleteFileDefinition(fileDefId, bsession);
							}
						}
					}
				}
				finalizeSecondTimeSync(jobId);
				if (!jobsFacade.isSpecialPopulationJob(this.syncInHistoryVO.getBjob(), "_VALIDATION")) {
					writeLog(Calendar.getInstance().getTime() + ": " + env.getMessageByLocale("catalog.syncIn.success", bsession));
					// COMPLETED is set only when inError is exactly false. A null or true flag
					// leaves the status as it was.
					if ((inError != null) && (!inError.booleanValue())) {
						this.syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_COMPLETED);
					}
					finalizeSetSummary(jobId);
				}
				// The log stays open while a batch is pending, so later batches can keep writing
				// to it.
				closeLog();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "SyncIn Job finished, but problem encountered finalizing this job: " + ex.getMessage());
			writeLog(Calendar.getInstance().getTime() + ": " + "SyncIn Job finished, but problem encountered finalizing this job: " + ex.getMessage());
			multipleRepoImportDone = true;
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.syncIn", "catalog.error.syncIn.updateSyncInHistoryStatus", vargs, ex, this.bsession);
		}
		finally
		{
			try
			{
				// The cleanup here runs on both the normal and the exception path, but only when
				// no batch is pending.
				boolean doCleanup = SyncInJobSetting.getInstance().getCleanupTempTables(jobId);
				if (!batchStarted)
				{
					// A true return means finalization ran to the end. False means a batch was
					// started and this job is not finished.
					multipleRepoImportDone = true;
					if (doCleanup)
					{
						// Each drop has its own try, so one missing table does not stop the
						// others. For jobId 42 the tables are UPDATES_42, BULK_42 and
						// SyncDelete_42.
						try
						{
							DataAccessHelper.dropTable("UPDATES_" + jobId.intValue());
						}
						catch (Exception e) {}
						try
						{
							DataAccessHelper.dropTable("BULK_" + jobId.intValue());
						}
						catch (Exception e) {}
						try
						{
							DataAccessHelper.dropTable("SyncDelete_" + jobId.intValue());
						}
						catch (Exception e) {}
						dropImportConfigTables(jobId, conn, bsession);
					}
					if (!jobsFacade.isSpecialPopulationJob(this.syncInHistoryVO.getBjob(), "_VALIDATION"))
					{
						Long importConfigId = SyncInJobSetting.getInstance().getImportConfigId(jobId);
						if (importConfigId != null)
						{
							BimportConfig ic = icFacade.getImportConfig(importConfigId, bsession);
							// Here only type code 1 is deleted, and its file definition is kept.
							if ((ic != null) && (ic.getTypeCode() != null) && (ic.getTypeCode().intValue() == 1)) {
								icFacade.deleteImportConfig(importConfigId, bsession);
							}
						}
					}
					// If setup failed before the connection existed, this throws and the catch
					// below logs it.
					customConnection.getConnection().commit();
				}
			}
			catch (Exception e)
			{
				writeLog(Calendar.getInstance().getTime() + ": " + "SyncIn Job finished, but problem encountered finalizing this job: " + e.getMessage());
				logger.log(Level.SEVERE, "Problem finalizing this job: " + e.getMessage());
			}
			try
			{
				// Close failures are swallowed, so both resources are always attempted and the
				// original exception is not masked.
				if (customConnection != null) {
					customConnection.closeIfLocal();
				}
			}
			catch (Exception e) {}
			try
			{
				if (chSession != null) {
					chSession.closeIfLocal();
				}
			}
			catch (Exception e) {}
		}
		logger.log(Level.INFO, "Exit jobId=" + jobId);
		return multipleRepoImportDone;
	}

	/**
	 * For jobId 42 this returns " WHERE JOB_ID = 42". The leading space lets it be appended to a
	 * statement directly. A null jobId throws.
	 */
	private static String constructDeleteSyncInResultSQLStatement(Long jobId)throws Exception{
				return " WHERE JOB_ID = " + jobId.longValue();
	}

	// using its own link or, failing that, a link of the previous detail pointing to its repository.
	private static String composeLinkRelForAlternateRepoTag(BimportConfig iConfig) throws Exception {
		String retVal = "";
		if (iConfig != null) {
			boolean found = false;
			// The loop stops after the first detail with mapped columns. Later details are never
			// examined.
			for (Iterator<BimportConfigDetail> iter = iConfig.getBimportConfigDetails().iterator(); (iter.hasNext()) && (!found);) {
				BimportConfigDetail icd = iter.next();
				if ((icd.getBimportConfigColumns() != null) && (icd.getBimportConfigColumns().size() > 0)) {
					found = true;
					if ((icd.getBimportConfigLinks() != null) && (icd.getBimportConfigLinks().size() > 0))
					{
						Iterator<BimportConfigLink> linkIter = icd.getBimportConfigLinks().iterator();
						// Only the first link in the set's iteration order is used.
						BimportConfigLink icl = linkIter.next();
						if (icl != null) {
							retVal = "link" + icl.getBlinkRelationship().getLinkRelationshipId().intValue() + "_ITEM_ID";
						}
						// Skips the fallback through the previous detail once the detail's own
						// link is found.
						continue;
					}
					// This assumes a previous detail exists. A null result throws on the next
					// line.
					BimportConfigDetail prevIcd = ImportConfigFacade.getNewInstance().getPreviousImportConfigDetail(iConfig, icd);
					if ((prevIcd.getBimportConfigLinks() != null) && (prevIcd.getBimportConfigLinks().size() > 0))
					{
						Iterator<BimportConfigLink> linkIter = prevIcd.getBimportConfigLinks().iterator();
						boolean foundIt = false;
						while ((linkIter.hasNext()) && (!foundIt))
						{
							BimportConfigLink thisIcl = linkIter.next();
							BlinkRelationship thisLr = thisIcl.getBlinkRelationship();
							Long thisLrParentRepoId = thisLr.getBmasterRepository().getMasterRepositoryId();
							// Matches a link whose parent repository is this detail's repository.
							// The ids are compared as ints.
							if (thisLrParentRepoId.intValue() == icd.getBmasterRepository().getMasterRepositoryId().intValue())
							{
								foundIt = true;
								retVal = "link" + thisLr.getLinkRelationshipId().intValue() + "_ITEM_ID";
							}
						}
					}
				}
			}
		}
		// The result is an empty string when iConfig is null, no detail has columns, or no link
		// matches. For link id 17 it is "link17_ITEM_ID".
		return retVal;
	}

	// Returns the first import config detail that has mapped columns, or null.
	private static BimportConfigDetail findAlternateRepoIcd(BimportConfig iConfig)
			throws Exception
	{
		BimportConfigDetail retVal = null;
		// A null iConfig yields null.
		if (iConfig != null)
		{
			boolean found = false;
			for (Iterator<BimportConfigDetail> iter = iConfig.getBimportConfigDetails().iterator(); (iter.hasNext()) && (!found);)
			{
				BimportConfigDetail icd = iter.next();
				if ((icd.getBimportConfigColumns() != null) && (icd.getBimportConfigColumns().size() > 0))
				{
					found = true;
					retVal = icd;
				}
			}
		}
		return retVal;
	}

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
	    	ArrayList<Long> primaryKeyValues = new ArrayList<Long>();
	    	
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

    /**
     * Removes the temporary view's metadata when the view is flagged for deletion after sync.
     * <p/>
     * This covers the view columns, projection source, view, remote table and its columns, remote dsn,
     * file layout mapping and file definition.
     * 
     * @param bView -
     *            the view whose file definition, remote dsn, projection table etc. are removed
     */
    private static void removeTemporaryViewInfo(Bview bView) throws Exception
    {
        ResultSet rs = null;
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;

        logger.log(Level.INFO, "Enter ");

        try
        {
            // Nothing is removed unless the delete-after-sync flag is exactly 1. A null or any
            // other value leaves the view untouched.
            if ((bView.getDeleteAfterSyncInd() != null) && (bView.getDeleteAfterSyncInd().intValue() == 1))
            {
                customConnection = new CustomDbConnection();
                Connection conn = customConnection.getConnection();
                long pltTableId = 0;
                long rmtDsnId = 0;
                long fileDefId = 0;
                String pltSql = "select source_table_id from B_PROJECTION_SOURCE where view_id=" + bView.getViewId().longValue();
                st = conn.prepareStatement(pltSql);
                rs = st.executeQuery();
                // The ids come from a chain: view to projection source table, to remote dsn, to
                // file definition. Each lookup needs the id from the one before. If any step finds
                // no row, that id and all later ids stay 0, and the deletes below still run with
                // 0.
                if (rs.next())
                {
                    pltTableId = rs.getLong(1);
                    rs.close();
                    st.close();
                    String dsnSql = "select rmt_dsn_id from B_PLT_RMT_TABLE where plt_rmt_table_id = " + pltTableId;
                    st = conn.prepareStatement(dsnSql);
                    rs = st.executeQuery();
                    if (rs.next())
                    {
                        rmtDsnId = rs.getLong(1);
                        rs.close();
                        st.close();
                        String fdSql = "select file_definition_id from B_RMT_DSN where rmt_dsn_id = " + rmtDsnId;
                        st = conn.prepareStatement(fdSql);
                        rs = st.executeQuery();
                        if (rs.next())
                        {
                            fileDefId = rs.getLong(1);
                        }
                    }
                }

                rs.close();
                st.close();
                String viewSqlClause = "select view_id from b_view where view_id=" + bView.getViewId().longValue();
                
                String sql = "delete from B_VIEW_COLUMN where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
                
                sql = "delete from B_PROJECTION_SOURCE where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();
                
                // Must set null on b_job
                sql = "update B_JOB set view_id=null where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.executeUpdate();
                st.close();
                
                sql = "delete from B_VIEW where view_id in (" + viewSqlClause + ")";
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                // Dependent rows go first: table columns before the table, then the dsn, then the
                // layout mapping before the file definition.
                sql = "delete from B_PLT_RMT_TABLE_COLUMN where plt_rmt_table_id = " + pltTableId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_PLT_RMT_TABLE where plt_rmt_table_id = " + pltTableId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_RMT_DSN where rmt_dsn_id = " + rmtDsnId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_FILE_LAYOUT_MAPPING where file_definition_id = " + fileDefId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                sql = "delete from B_FILE_DEFINITION where file_definition_id = " + fileDefId;
                st = conn.prepareStatement(sql);
                st.execute();
                st.close();

                // The commit is reached only after every delete has succeeded. Any exception is
                // logged and swallowed, so the caller never learns that the cleanup failed.
                conn.commit();

            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (customConnection != null)
                    customConnection.closeIfLocal();
            }
            catch (Exception e)
            {
            }
        }

        logger.log(Level.INFO, "Exit ");
    }

    // Writes the job's summary counts and final status to the log
    private void finalizeSetSummary(Long jobId) throws Exception
    {
        // The job's own writer from SyncInJobSetting replaces logFileWriter, so the summary goes
        // to that job's log.
        logFileWriter = SyncInJobSetting.getInstance().getLogFileWriter(jobId);

        long numIns = SyncInJobSetting.getInstance().getNumInserts(jobId);
        long numUps = SyncInJobSetting.getInstance().getNumUpdates(jobId);
        long numNonUps = SyncInJobSetting.getInstance().getNumNonUpdates(jobId);
        long numDel = SyncInJobSetting.getInstance().getNumDeletes(jobId);
        long numRej = SyncInJobSetting.getInstance().getNumRejects(jobId);
        long numErr = SyncInJobSetting.getInstance().getNumErrors(jobId);
        ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(jobId);

        int savedSetOnlyInd = getIntValue(importOpts.getIsSavedSetOnly());

        int status = syncInHistoryVO.getStatus().intValue();
        // Stays empty for any status other than error, aborted or completed.
        String statusStr = "";
        
        boolean snapshotPopulation = jobsFacade.isSpecialPopulationJob(syncInHistoryVO.getBjob(), "_SNAPSHOT_POPULATION");
        
        if (status == EPIMConstants.SYNC_JOB_ERROR.intValue())
        {
            statusStr = "ERROR";
        }
        else if (status == EPIMConstants.SYNC_JOB_ABORTED.intValue())
        {
            statusStr = "ABORTED";
        }
        else if (status == EPIMConstants.SYNC_JOB_COMPLETED.intValue())
        {
            if( !snapshotPopulation )            
                statusStr = "SYNC IN COMPLETED";
                
            else
                statusStr = "SYNC IN COMPLETED - SNAPSHOT POPULATION TO FOLLOW";
        }

        // When no errors were counted, rejects are reported as errors.
        if (numErr == 0) { numErr = numRej; }
        
        if (savedSetOnlyInd == 0)
        {
            writeLog(Calendar.getInstance().getTime() + ": SUMMARY INFO: Inserts: " + numIns + "     Updates: " + numUps + "     NON Updates: " + numNonUps + "     Deletes: " + numDel + "     Errors: " + numErr
                    + "     Status: " + statusStr);
        }
        else
        {
            // In saved-set-only mode the update count is the number of file records placed in the
            // saved set. Rejects are the file records not found in the repository.
            writeLog(Calendar.getInstance().getTime() + ": SUMMARY INFO: Saved Set Created/Updated with " + numUps + " records from file; " + numRej + " records from file did not exist in repository");
        }

        // "Done." is held back for snapshot population jobs because population still follows.
        if( !snapshotPopulation )
            writeLog("\n" + Calendar.getInstance().getTime() + ": Done.");        
        
        flushLog();
    }

    /**
     * Helper function to create a PrintWriter.
     * <p/>
     * Returns null unless the sync in history has a log file set.
     * 
     * @param name -
     *            path of the log file
     * @param append -
     *            whether to append to an existing file
     */
    protected PrintWriter createLogWriter(String name, boolean append) throws CatalogException
    {
        logger.log(Level.INFO, "Enter");
        PrintWriter writer = null;
        // A null is returned unless the history has a non-empty log file. Only the presence of
        // that file is checked; the writer opens the given name.
        if ((syncInHistoryVO != null) && (syncInHistoryVO.getLogfile() != null))
        {
            if (syncInHistoryVO.getLogfile().length() > 0)
            {
                try
                {
                    FileOutputStream out = new FileOutputStream(name, append);
                    try
                    {
                        // Autoflush is on, so each println is flushed.
                        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
                        // If the configured encoding is unsupported, the failure is logged and
                        // UTF-8 is used instead.
                        writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                    }
                }
                catch (IOException ioe)
                {
                    Object[] vargs = { name };
                    throw new CatalogException("catalog.syncIn", "catalog.error.setLogFile", vargs, ioe, bsession);
                }
            }
        }
        logger.log(Level.INFO, "Exit");
        return writer;
    }

    /**
     * Synchronized function for writing to log.
     * 
     * @param msg
     *            - the message
     */
    protected synchronized void writeLog(String msg)
    {
        if (logFileWriter != null)
        {
            logFileWriter.println(msg);
        }
        else logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
    }

    /**
     * A synchronized function for writing to log.
     * <p/>
     * This function can be invoked with any print writer object.
     * 
     * @param log
     *            - the print writer
     * @param msg
     *            - the message
     */
    protected synchronized void writeLog(PrintWriter log, String msg)
    {
        if (log != null)
        {
            log.println(msg);
        }
        else logger.log(Level.INFO, "logFileWriter is null - msg was: " + msg);
    }

    /**
     * flush out log information.
     */
    protected synchronized void flushLog()
    {
        if (logFileWriter != null)
        {
            logFileWriter.flush();
        }
    }

    /**
     * Close log.
     */
    protected synchronized void closeLog()
    {
        if (logFileWriter != null)
        {
            if (logFileWriter != null)
            {
                // The end-of-job line is written before the writer is closed.
                logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.job.end", bsession), Calendar.getInstance().getTime()));
            }
            logFileWriter.close();
        }
    }

    /**
     * Check for job abort events - to allow graceful shutdown of jobs, the engine can request a job to be aborted.
     * <p/>
     * When an abort is requested, the history status is set to an abort attempt.
     * 
     * @return - true if the job is to be aborted.
     */
    protected boolean checkAbortStatus()
    {
        logger.log(Level.FINE, "check abort status");
        boolean abort = false;

        try
        {
            if ((syncInHistoryVO != null) && (syncInHistoryVO.getBjob() != null) && (syncInHistoryVO.getBjob().getJobId() != null))
            {
                // The abort-attempt status is set only in memory. It reaches the database when
                // updateSyncInHistoryStatus is next called.
                abort = jobsFacade.checkAbortStatus(syncInHistoryVO.getBjob().getJobId());
                if (abort)
                    syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
            }
            logger.log(Level.FINE, "check abort status=" + abort);
        }
        catch (Exception e)
        {
        }
        return abort;
    }

    /**
     * 
     * Status update for sync in history vo should be thread safe.
     * 
     * @param session - Hibernate session
     *        
     * @throws CatalogException
     */
    protected void updateSyncInHistoryStatus(Session session) throws CatalogException
    {
        try
        {
        	// historyLock is static, so history stores are serialized across every engine
        	// instance, not just this one. The field is replaced with the object returned by the
        	// store.
        	synchronized(historyLock){
		        // Only a history that already has an id is stored. A history that was never
		        // persisted is left as it is.
		        if ((syncInHistoryVO != null) && (syncInHistoryVO.getJobHistoryId() != null))
		        {
		        	syncInHistoryVO = historyFacade.storeJobHistory(syncInHistoryVO, bsession);
		        }
        	} /* end sync block */
        }
        catch (CatalogException ex)
        {
        	Object[] vargs = {};
        	throw new CatalogException("catalog.syncIn", "catalog.error.syncIn.updateSyncInHistoryStatus", vargs, ex, bsession);
        }
    }

    protected void initializeSyncInSettings(Connection conn) throws Exception
    {
        // Loads the per-attribute sync override options of the view, only if not loaded yet.
        if ((priKeyPositionToFNameMap == null) && ((syncOptionInds == null) || (syncOptionInds.size() == 0)))
        {
            String qry = "select format_attr_id, override_option_ind from b_sync_option_attr where view_id = " + viewVO.getViewId().intValue();
            PreparedStatement prepSt = conn.prepareStatement(qry);
            ResultSet rs = prepSt.executeQuery();
            while (rs.next())
            {
                long formatAttrId = rs.getLong(1);
                long overrideOptionInd = rs.getLong(2);
                // Keys use the format attribute id with an "F_" prefix, e.g. format attribute 42
                // becomes "F_42".
                this.syncOptionInds.put("F_" + formatAttrId, new Long(overrideOptionInd));                
            }
            if (rs != null)
                rs.close();
            prepSt.close();
        }
    }

    private static int getImportTotalCount(Connection conn, String tableName) throws Exception
    {
        ResultSet rs = null;
        int totalItems = 0;
        PreparedStatement st = null;

        logger.log(Level.INFO, "Enter ");

        try
        {
            // Get the total number of records to be imported
            String countSql = "select count(*) from " + tableName;
            st = conn.prepareStatement(countSql);
            rs = st.executeQuery();

            while (rs.next())
            {
                totalItems = rs.getInt(1);
            }
            rs.close();
            st.close();
            
        }
        catch (Exception e)
        {
            // On failure the error is logged and 0 is returned, indistinguishable from an empty
            // table.
            logger.log(Level.SEVERE, "Exception:  " + e.getMessage());
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }            
        }

        logger.log(Level.INFO, "Exit ");

        return totalItems;
    }

    private static void renameTable(String tableName, String newName, Connection conn)
    {
        CallableStatement cs = null;
        PreparedStatement st = null;

        try
        {
            // Only SQL Server and PostgreSQL perform a rename. Other databases just commit. Errors
            // are swallowed, so the caller cannot tell whether the rename happened.
            if (DataAccessHelper.isSQLServer)
            {
                cs = conn.prepareCall("{call sp_rename(?,?)}");
                cs.setString(1, tableName);
                cs.setString(2, newName);
                cs.execute();
                cs.close();
            }
            else if (DataAccessHelper.isPostgreSQL)
            {
                st = conn.prepareStatement("alter table " + tableName + " rename to " + newName);
                st.execute();
                st.close();
            }
            conn.commit();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (cs != null)
                    cs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private boolean verifyAllSnapshotAttrs(BimportConfigDetail icd, Bsession bSession) throws Exception
    {
        boolean retVal = true;
        MasterRepositoryObject repository = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bSession);

        if ((icd.getBimportConfigColumns() != null) && (icd.getBimportConfigColumns().size() > 0))
        {
            Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
            // Scanning stops at the first attribute that is not a snapshot attribute, so only that
            // one is logged. A null or empty column list returns true.
            while (iter.hasNext() && retVal)
            {
                BimportConfigColumn icc = iter.next();
                retVal = EPIMUtility.isSnapshotAttr(repository, icc.getBformatAttr());
                if (!retVal)
                {
                    writeLog(logFileWriter, "Error: Missing Snapshot Attribute:  " + icc.getBformatAttr().getName());
                }
            }
        }
        return retVal;
    }

    private static void syncImportConfigSetJobAddXmlData(Bjob job, String errorFileName, Connection conn) throws Exception
    {
        PreparedStatement st = null;
        PreparedStatement updateSt = null;
        ResultSet rs = null;

        try
        {
            logger.log(Level.INFO, "Enter -  jobId: " + job.getJobId().intValue());
            
            // Reduce to the bare file name and switch the extension to .zip
            int slashLocation = errorFileName.lastIndexOf("/");
            if (slashLocation > 0)
            {
                errorFileName = errorFileName.substring(slashLocation + 1);
                errorFileName = errorFileName.replace(".csv", ".zip");
            }
            
            
            String data = job.getAdditionalXmlData();
            JobXmlObj jobXmlObj = (JobXmlObj) ObjectXmlConvertor.toObject(data);
            HashMap<String, Object> dataHash = (HashMap<String, Object>) jobXmlObj.getDataHash();
            dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_OF_ERROR_LINES", "1");
            dataHash.put("IMPORT_CONFIG_PRODUCE_EXPORT_FILE_NAME", errorFileName);
            jobXmlObj.setDataHash(dataHash);
            data = ObjectXmlConvertor.toXml(jobXmlObj);
            // Both the in-memory job and its b_job row receive the new XML. Any exception is
            // logged and rethrown.
            job.setAdditionalXmlData(data);

            // Store the updated additional_xml_data on the job
            String sql = "update b_job set additional_xml_data = ? where job_id = " + job.getJobId().intValue();
            updateSt = conn.prepareStatement(sql);
            updateSt.setString(1, data);
            updateSt.executeUpdate();
            conn.commit();
            updateSt.close();
            logger.log(Level.INFO, "Exit -  jobId: " + job.getJobId().intValue());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception  jobId: " + job.getJobId().intValue() + " msg: " + e.getMessage());
            throw e;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }            
            try
            {
                if (updateSt != null)
                    updateSt.close();
            }
            catch (Exception e)
            {
            }

        }
    }

    private String syncDeduplicationResultCreateView(String tableName, Bjob job, HashMap<String, String> attrMap, ImportOptionsObj importOptions, Connection conn, Bsession bSession, Session session) throws Exception
    {
        // Example: job 57 gives view name UPDATES_57.
        String viewName = "UPDATES_" + job.getJobId().intValue();
        PreparedStatement st = null;
        PreparedStatement createSt = null;
        ResultSet rs = null;
        String selectAsAttrs = "";

        try
        {
            ArrayList<String> resultColNameList = new ArrayList<String>();
            // build the column alias list from the attribute map
            if (attrMap != null)
            {
                Iterator<String> iter = attrMap.keySet().iterator();
                while (iter.hasNext())
                {
                    String colName = iter.next();
                    String fName = attrMap.get(colName);
                    logger.log(Level.INFO, "  colName: " + colName + ", fName: " + fName);
                    // Each entry adds ", colName as fName". Column order follows HashMap iteration
                    // order.
                    selectAsAttrs += "," + colName + " as " + fName;                
                    resultColNameList.add(fName);
                }
            }

            // The view is created only on SQL Server. On other databases the name is returned but
            // no view exists.
            if (DataAccessHelper.isSQLServer)
            {
                try
                {
                    // A drop failure is ignored, so a first run where the view does not exist yet
                    // still proceeds.
                    DataAccessHelper.dropView(viewName);
                }
                catch (Exception e1)
                {
                }
                String sql = "create VIEW " + viewName + " as SELECT SEQNUM as ID, InternalRecordId " + selectAsAttrs + ", 1 as src1, 0 as src2 from " + tableName;
                createSt = conn.prepareStatement(sql);
                createSt.execute();
                createSt.close();
                conn.commit();
            }

        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception: " + tableName + " jobId: " + job.getJobId().intValue() + " msg: " + e.getMessage());
            throw e;
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (st != null)
                    st.close();
            }
            catch (Exception e)
            {
            }
            try
            {
                if (createSt != null)
                    createSt.close();
            }
            catch (Exception e)
            {
            }

        }

        return viewName;
    }

    /**
     * Helper function for an import configuration detail, where we want to retrieve a link relationship.
     * 
     * @param icd -
     *            import configuration detail
     * @param session - Hibernate session           
     */
    private static int getLinkRelId(BimportConfigDetail icd, Session session, Bsession bSession) throws Exception
    {
        int retValue = 0;
        BlinkRelationship lr = getLinkRelFromICD(icd, session, bSession);
        if (lr != null)
        {
            // A return of 0 means no link relationship was found for the detail.
            retValue = lr.getLinkRelationshipId().intValue();
        }
        return retValue;
    }

	/**
	 * Runs the update statement over consecutive id ranges of blockSize rows,
	 * recording the start of the current range in lastIdMap under key "1".
	 */
	private void doChunks(int blockSize, int startIdVal,
			PreparedStatement updateSt, PreparedStatement repeatSt, Connection conn,
			HashMap<String,Long> lastIdMap, int numParams) throws Exception {

		ResultSet rs = null;
		long idVal = startIdVal;
		try {

			boolean done = false;
			rs=null;

			while (!done) {
				// Recorded before the update runs, so after a failure the caller restarts at the
				// start of the range that failed.
				lastIdMap.put("1", (new Long(idVal)));

				updateSt.setLong(1, idVal);
				updateSt.setLong(2, (idVal + blockSize));
				// The update sql carries the id range twice, for tableB and tableA, and both get
				// the same bounds.
				if (numParams > 2) {
					updateSt.setLong(3, idVal);
					updateSt.setLong(4, (idVal + blockSize));
				}
				updateSt.execute();
				// Committing each range keeps finished ranges when a later range fails and the
				// caller retries from lastIdMap.
				conn.commit();

				// Finds the smallest id at or after the range end, so runs of missing ids are
				// jumped over instead of walked in steps of blockSize.
				repeatSt.setLong(1, (idVal + blockSize));
				rs = repeatSt.executeQuery();

				if (rs.next()) {
					// MIN over no rows yields SQL NULL, which getInt reads as 0, ending the loop;
					// an id of 0 also ends it.
					idVal = rs.getInt(1);
					if (idVal == 0) {
						done = true;
					}
					rs.close();
					continue;
				} else {
					done = true;
				}

			}  // while !done

		} catch (Exception e) {
			throw e;
		} finally {
			if (rs!=null) { try {rs.close();} catch (Exception e) {}}
		}

	}

	/**
	 * Runs the given update sql in id chunks; on failure the block size is reduced,
	 * and failing rows are recorded in the sync-in results.
	 */
	private void syncImportConfigLoadBatchTableInChunks(Long jobId, BimportConfigDetail icd, String tableName, String sql,
			Connection conn, ImportOptionsObj importOptions) throws Exception {

		PreparedStatement selectSt=null, updateSt=null, repeatSt = null;
		ResultSet rs=null, selectRs=null;

		// Full block size, restored after every row-level failure.
		final int BIG_SIZE = 20000;
		int blockSize = BIG_SIZE;

		int startId = 0;
		boolean dataTrunc = false;
		HashMap<Long, String> colPosToFnameMap = null;
		String errorWithoutImportStatus = env.getConfig("sync.in.result.validateInput.status.error.without.import", "ERROR WITHOUT DATA IMPORT");

		try {

			int PARAM_1 = 1;
			int PARAM_2 = 2;
			int PARAM_3 = 3;
			int PARAM_4 = 4;

			// we need to add (id >? and id <= ?) statement to sql

			sql = sql.replace("group by"," and (tableB.id>? and tableB.id<=?) group by");
			sql += " and (tableA.id>? and tableA.id<=?)";

			String withNoLock = "";
			if (DataAccessHelper.isSQLServer) {
				withNoLock = "WITH (NOLOCK)";
			}
			String repeatSql = "Select MIN(id) FROM " + tableName + " " +withNoLock + " WHERE id >= ?";
			repeatSt = conn.prepareStatement(repeatSql);
			updateSt = conn.prepareStatement(sql);

			// The sql must contain "select id" or "select tableA.id"; otherwise indexOf gives -1
			// and substring throws. The substring is used to reread the F_ values of a failing
			// row.
			int selectPos = sql.indexOf("select id");
			if (selectPos < 0) {
				selectPos = sql.indexOf("select tableA.id");
			}
			String selectSubstr = sql.substring(selectPos);
			boolean done = false;
			int idVal = startId;
			HashMap<String,Long> lastIdMap = new HashMap<String,Long>();
			while (!done) {
				try {
					doChunks(blockSize, startId, updateSt, repeatSt, conn, lastIdMap, PARAM_4);

					done = true;

				} catch (Exception sqlE) {
					logger.log(Level.SEVERE, "Exception: syncImportConfigLoadBatchTableInChunks: "
							+ sql + "  msg: " + sqlE.getMessage());
					if (dataTrunctionError(sqlE)) {
						dataTrunc = true;
					}
					Long lastId = lastIdMap.get("1");

					// Shrinking goes 20000, 2000, 200, 20. At 20 this test fails, and the failing
					// chunk is walked one id at a time from the start recorded in lastIdMap.
					if (blockSize > 100) {
						blockSize = blockSize / 10;
						startId = lastId.intValue();
						continue;
					}

					//Record error in the result file.
					if (colPosToFnameMap == null) {
						colPosToFnameMap = syncImportConfigConstructColPosMap(icd, importOptions.getColPositionToFNameMap());
					}

					boolean keepGoing = true;
					int i = lastId.intValue();
					// Stops only at the first row whose update fails; the rows before it are
					// committed one by one.
					while (keepGoing) {
						// Each pass binds the range (i, i+1], so it updates only id i+1, which is
						// why that row is reported as i+1. Parameters 3 and 4 are not rebound here
						// and keep the tableA range last bound inside doChunks.
						updateSt.setInt(PARAM_1, i);
						//Make blocksize of 1 the same as point-of-failure logic.
						updateSt.setInt(PARAM_2, i+1);

						try {
							updateSt.execute();
							conn.commit();
							i++;
						} catch (Exception sqlE2) {
							keepGoing = false;
							logger.log(Level.SEVERE, "Exception: syncImportConfigLoadBatchTableInChunks: "
									+ sql + "  msg: " + sqlE2.getMessage());
							String msg = "Row " + (i+1) + ": " + env.getMessageByLocale("jobs.facade.error.syncIn.replacementRepoLoad", bsession);
							writeLog(logFileWriter, msg);

							HashMap<String, String> resultValues = new HashMap<String, String>();
							// A statement is prepared for each failing row and closed after
							// reading it; only parameters 1 and 2 are bound.
							selectSt = conn.prepareStatement(selectSubstr);
							selectSt.setInt(PARAM_1, i);
							selectSt.setInt(PARAM_2, i+1);
							selectRs =  selectSt.executeQuery();
							if (selectRs.next()) {
								Iterator<BimportConfigColumn> icdColIter = icd.getBimportConfigColumns().iterator();
								while (icdColIter.hasNext()) {
									BimportConfigColumn icc = icdColIter.next();
									String fName = "F_" + icc.getBformatAttr().getFormatAttrId();
									String value = selectRs.getString(fName);
									resultValues.put(fName, value);
								}
							}
							selectRs.close();
							selectSt.close();
							String sourceString = composeSourceString(jobId, resultValues, null, colPosToFnameMap, icd);
							// Marks the options so that an export of the error rows is produced.
							importOptions.setShouldProduceExportOfErrors(true);
							EPIMUtility.addSyncInResultEntry(conn, jobId, (i+1), errorWithoutImportStatus, null,
									null, null, null, errorWithoutImportStatus, msg , sourceString, getRepoName(icd), null, null, false);
							conn.commit();


						}

					}	// end keepGoing loop
					//continue after the failed row with the full block size.
					idVal = (i+1);
					// Ranges exclude their lower bound, so restarting at i+1 skips the failed row.
					// For example, a failure at id 57 resumes with (57, 20057].
					startId = idVal;
					blockSize = BIG_SIZE;
				}
			}  // while !done
			conn.commit();
			repeatSt.close();
			updateSt.close();

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception: syncImportConfigLoadBatchTableInChunks: "
					+ sql + "  msg: " + e.getMessage());
			throw e;
		} finally {
			// Runs in finally, so sizes are logged even when the method rethrows, and before the
			// statements below are closed.
			if (dataTrunc) {
				Bprofile profile = icd.getBmasterRepository().getBprofile();
				logColumnSizes( tableName,conn,  profile, icd, logFileWriter);
			}
			if (rs!=null) { try {rs.close();} catch (Exception e) {}}
			if (selectRs!=null) { try {selectRs.close();} catch (Exception e) {}}
			if (selectSt!=null) { try {selectSt.close();} catch (Exception e) {}}
			if (updateSt!=null) { try {updateSt.close();} catch (Exception e) {} }
			if (repeatSt!=null) { try {repeatSt.close();} catch (Exception e) {} }
		}
	}

	private boolean dataTrunctionError(Exception e) {
		boolean retValue = false;
		String msg = "";
		if (e != null) {
			msg = e.getMessage();
			// Case-sensitive prefix test on the message; a null exception or message counts as no
			// truncation.
			if (msg != null && msg.startsWith("Data trunc")) {
				retValue = true;
			}
		}

		return retValue;
	}

	private void logColumnSizes(String tableName, Connection conn, Bprofile profile, BimportConfigDetail icd,
			PrintWriter logFileWriter) throws Exception {

		PreparedStatement st=null;
		ResultSet rs = null;

		try {
			// If this table already exists, create fails and no report is written, since every
			// exception in this method is swallowed.
			String resultsTableName = tableName + "_colSIZES";
			String sql = "create table " + resultsTableName + " " +
					"(columnName varchar(100), columnLargestValueInData int, columnMaxLength int)";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();
			conn.commit();

			CallableStatement cs = conn.prepareCall("{call epim_contents_replacement_colsize(?,?)}");
			int profileId = profile.getProfileId().intValue();
			cs.setString(1, tableName);
			cs.setString(2, resultsTableName);
			cs.execute();
			cs.close();
			conn.commit();

			HashMap<String, String> nameToSourceColName = new HashMap<String, String>();
			if (icd.getBimportConfigColumns() != null) {
				Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
				while (iter.hasNext()) {
					BimportConfigColumn icc = iter.next();
					if (icc.getBformatAttr() != null) {
						nameToSourceColName.put(icc.getBformatAttr().getName(), icc.getSourceColumnName());
					}
				}
			}

			// Returns only attributes whose largest value exceeds the profile size, or the
			// precision when the size is 0 or less. The SQL Server form matches columns named
			// R0_F_<id> exactly; the PostgreSQL form below matches F_<id> ignoring case.
			sql = "SELECT a1.name, a1.profileColumnLength, a1.ATTRIBUTE_PRECISION, a1.attribute_scale, rt.columnname, rt.columnLargestValueInData from " +
					"(select fa.name," +
					"'R0_F_' + cast(fa.FORMAT_ATTR_ID as varchar) as modName, " +
					"fa.ATTRIBUTE_SIZE as profileColumnLength, " +
					"fa.ATTRIBUTE_PRECISION, " +
					"fa.attribute_scale " +
					"from B_FORMAT_ATTR fa " +
					"where profile_id=" + profileId + ") "+
					" a1, " + resultsTableName + " rt where rt.columnname = a1.modName " +
					"and ( (profileColumnLength > 0 and (rt.columnLargestValueInData > a1.profileColumnLength)) " +
					"      or " +
					"     (profileColumnLength <=0 and (rt.columnLargestValueInData > a1.ATTRIBUTE_PRECISION)" +
					"))";

			if (DataAccessHelper.isPostgreSQL) {
				sql = "SELECT a1.name, a1.profileColumnLength, a1.ATTRIBUTE_PRECISION, a1.attribute_scale, rt.columnname, rt.columnLargestValueInData from " +
						"(select fa.name," +
						"'F_' || cast(fa.FORMAT_ATTR_ID as varchar) as modName, " +
						"fa.ATTRIBUTE_SIZE as profileColumnLength, " +
						"fa.ATTRIBUTE_PRECISION, " +
						"fa.attribute_scale " +
						"from B_FORMAT_ATTR fa " +
						"where profile_id=" + profileId + ") "+
						" a1, " + resultsTableName + " rt where rt.columnname ilike a1.modName " +
						"and ( (profileColumnLength > 0 and (rt.columnLargestValueInData > a1.profileColumnLength)) " +
						"      or " +
						"     (profileColumnLength <=0 and (rt.columnLargestValueInData > a1.ATTRIBUTE_PRECISION)" +
				"))";

			}
			st = conn.prepareStatement(sql);
			rs = st.executeQuery();
			writeLog(logFileWriter, "\n" + "\n" + "Data Truncation Attribute(s): ");
			while (rs.next()) {
				String cname = rs.getString(1);
				int clength = rs.getInt(2);
				int cprecis = rs.getInt(3);
				int cscale = rs.getInt(4);
				rs.getString(5);
				int maxLen = rs.getInt(6);

				String sourceColName = nameToSourceColName.get(cname);
				if (clength > 0) {
					writeLog(logFileWriter, "\n" + "   AttrName: "+ cname + "  ProfileColLength: " +
							clength +  " MappedColName: " + sourceColName + " LargestDataValue: " + maxLen);
				} else {
					// Attributes without a size are logged only when both precision and scale are
					// positive.
					if (cprecis > 0 && cscale > 0) {
						writeLog(logFileWriter, "\n" + "   AttrName: "+ cname + " ProfileAttrPrecision: " +
								cprecis + "  ProfileAttrScale: " + cscale +  " MappedColName: " + sourceColName
								+ " LargestDataValue: " +  maxLen);
					}
				}
			}
			writeLog(logFileWriter, "\n");
			rs.close();
			st.close();

			try {
				DataAccessHelper.dropTable(resultsTableName);
			} catch (Exception e) {}


		} catch (Exception e) {
			// column size reporting is best effort
		} finally {
			if (rs!=null) { try {rs.close();} catch (Exception e) {}}
			if (st!=null) { try {st.close();} catch (Exception e) {}}
		}
	}

	private String getRepoName(BimportConfigDetail icd) {
		String retValue="";
		if (icd != null) {
			if (icd.getBmasterRepository() != null) {
				retValue = icd.getBmasterRepository().getName();
			}
		}
		return retValue;
	}

	/**
	 * Maps the column positions of the given map to the F_ column names of the matching import columns.
	 */
	private static HashMap<Long,String> syncImportConfigConstructColPosMap(BimportConfigDetail icd,
			HashMap<Long, String> givenMap) throws Exception {

		HashMap<Long,String> returnMap = new HashMap<Long, String>();

		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
		while (iter.hasNext()) {
			BimportConfigColumn icc = iter.next();
			String sourceColName = icc.getSourceColumnName();
			String fName = "F_" + icc.getBformatAttr().getFormatAttrId();
			boolean done = false;
			// givenMap is a HashMap, so when several positions carry the same source name, which
			// one is taken is unspecified. A null name in givenMap throws. Import columns with no
			// match are left out.
			Iterator<Long> mapIter = givenMap.keySet().iterator();
			while (!done && mapIter.hasNext()) {
				Long colPos = mapIter.next();
				String mapColName = givenMap.get(colPos);
				if (mapColName.equalsIgnoreCase(sourceColName)) {
					done = true;
					returnMap.put(colPos, fName);
				}
			}
		}

		return returnMap;

	}

	/**
	 * String DDL for attributes of a repository
	 */
	private String composeTableCols(String selectAttrs,  BimportConfig ic, BimportConfigDetail icd,
			StringBuffer newSelectAttrs) throws Exception {

		// Without replacement each comma gets the varchar-max type before it. For example,
		// "F_1,F_2" becomes "F_1<type>, F_2": the last column gets no type, and newSelectAttrs is
		// left untouched.
		String allTableCols = selectAttrs.replaceAll(",", DataAccessHelper.getVarcharMaxSQL() + ", ");
		if (ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd() == 1 ) {
			int maxCharSize = DataAccessHelper.getMaxVarcharLength();
			allTableCols = "";
			Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
			while (colIter.hasNext()) {
				BimportConfigColumn icc = colIter.next();
				BformatAttr col = icc.getBformatAttr();
				String colSql = repositoryFacade.constructColumnSql(col, maxCharSize, bsession);
				if (allTableCols != null && allTableCols.length() > 1) {
					allTableCols += ", ";
					newSelectAttrs.append(", ");
				}
				allTableCols += colSql;
				newSelectAttrs.append("F_" + col.getFormatAttrId().longValue());
			}

			// In replacement mode both lists end with ", ", so the caller must append at least one
			// more column.
			if (allTableCols != null && allTableCols.length() > 1) {
				allTableCols += ", ";
				newSelectAttrs.append(", ");
			}

			return allTableCols;
		} else {
			return allTableCols;
		}

	}

	/**
	 * Wraps the F_ columns of the select list in conversion functions (and casts on PostgreSQL)
	 * according to their data type.
	 */
	private static String syncImportConfigAddConvertXml(String prefix,
			String selectAsAttrs, BimportConfig ic, BimportConfigDetail icd) throws Exception {

		String retStr = selectAsAttrs;

		// Functions are qualified with dbo. only outside PostgreSQL.
		String dboStr = "dbo.";
		if (DataAccessHelper.isPostgreSQL){
			dboStr = "";
		}

		if (ic != null && ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd() == 1 ) {

			Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
			while (colIter.hasNext()) {
				BimportConfigColumn icc = colIter.next();
				BformatAttr col = icc.getBformatAttr();
				String fName = "F_" + col.getFormatAttrId();
				// CHAR is tested first, so a type containing CHAR never gets the empty-to-null
				// conversion. DATE, TIME and INT match as substrings; BOOLEAN, DECIMAL and
				// CURRENCY must match exactly.
				if (col.getDataType().toUpperCase().contains("CHAR")) {
					retStr=retStr.replace(fName,dboStr + "epim_convert_xml_special_chars(" + prefix + fName + ") as " + fName);
				}else if(col.getDataType().toUpperCase().contains("DATE")  || col.getDataType().toUpperCase().contains("TIME")
						|| col.getDataType().toUpperCase().contains("INT") || 	col.getDataType().toUpperCase().equals("BOOLEAN")
						|| col.getDataType().toUpperCase().equals("DECIMAL") || col.getDataType().toUpperCase().equals("CURRENCY")) {

					// empty strings are converted to null
					String temp= dboStr + "epim_convert_empty_str_to_null(" + prefix + fName + ")";
					// Sequence-generated fields use the auto-sequence converter in place of the
					// empty-to-null one.
					if (EPIMUtility.isSeqGenFormatAttr(col)) {
						temp = dboStr + "epim_convert_auto_seq_null(" + prefix + fName + ")";
					}

					// Only PostgreSQL gets explicit casts; on SQL Server the converted value is
					// used as returned.
					if (DataAccessHelper.isPostgreSQL) {
						if(col.getDataType().toUpperCase().contains("DATE")  || col.getDataType().toUpperCase().contains("TIME")) {
							temp = "cast(" + temp + " as timestamp)";
						} else if(col.getDataType().toUpperCase().contains("INT")){
							temp = "cast(" + temp + " as int)";
						} else if(col.getDataType().toUpperCase().equals("BOOLEAN")){
							temp = "cast(" + temp + " as boolean)";
						} else if(col.getDataType().toUpperCase().equals("DECIMAL") || col.getDataType().toUpperCase().equals("CURRENCY")){
							temp = "cast(" + temp + " as decimal)";
						}
					}
					temp += " as " + fName;
					retStr=retStr.replace(fName, temp);

				} else if (EPIMUtility.isSeqGenFormatAttr(col)) {
					String temp = dboStr + "epim_convert_auto_seq_null(" + prefix + fName + ")";
					if (DataAccessHelper.isPostgreSQL) {
						if(col.getDataType().toUpperCase().contains("INT")) {
							temp = "cast(" + temp + " as int) as " + fName;
						}
					}
					retStr=retStr.replace(fName, temp);
				}
			}
			return retStr;
		} else {
			return retStr;
		}
	}

	/**
	 * Creates the id index and, where possible, the primary key index on the new table.
	 */
	private static void createIndexes(Connection conn, BimportConfig ic, BimportConfigDetail icd, String newTableName)
			throws Exception {

		PreparedStatement st=null;
		try {
			// The id index must succeed; its failure is rethrown.
			String sql = "create index " + newTableName + "_IF1 on " +  newTableName + " ( id )";
			st = conn.prepareStatement(sql);
			st.execute();
			st.close();

			//PK index; a failure here is ignored
			try {
				String pkIdx = composePkIndex(ic, icd, newTableName);
				st = conn.prepareStatement(pkIdx);
				st.execute();
				st.close();
			} catch (Exception e) {
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (st!=null) { try {st.close();} catch (Exception e) {}}
		}

	}

	/**
	 * Tells whether any import column is marked as an alternate primary key.
	 */
	private static boolean alternatePkeysUsed(BimportConfigDetail icd) throws Exception {
		boolean retVal = false;
		boolean done = false;
		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
		// The loop ends after the first column with a positive alternate key flag. The & evaluates
		// both sides, which changes nothing here.
		while (iter.hasNext() & !done) {
			BimportConfigColumn icc = iter.next();
			if (icc.getAlternatePkeyInd() != null && icc.getAlternatePkeyInd() > 0) {
				done = true;
				retVal = true;
			}
		}

		return retVal;

	}

    /**
     * Builds the index statement on the primary key columns of the new table, and only when the
     * repository replacement indicator is exactly 1. Otherwise it returns an empty string. For key
     * attributes 12 and 15 on table T the result is "CREATE INDEX T_IF3 on T ( F_12, F_15 )".
     */
    private static String composePkIndex(BimportConfig ic, 
    		                BimportConfigDetail icd, 
    		                String newTableName) throws Exception {
    	String retStr = "";
    	
    	if (ic.getRepositoryReplacementInd()!=null && ic.getRepositoryReplacementInd()==1) {
    		String pkList = "";
    		boolean first = true;
    		// When alternatePkeysUsed reports true, the columns flagged with a positive alternate
    		// key indicator are used and the attributes' own key sequence numbers are ignored.
    		boolean altPkeyUse = alternatePkeysUsed(icd);
    		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
    		while (iter.hasNext()) {
    			BimportConfigColumn icc = iter.next();
    			BformatAttr fa = icc.getBformatAttr();
    			if ( altPkeyUse ) {
    				if ( icc.getAlternatePkeyInd()!=null && icc.getAlternatePkeyInd()>0 ) {
    	    			String fName = "F_" + fa.getFormatAttrId();
    	    			if (first) 
    	    				first = false;
    	    			else
    	    					pkList = pkList + ", ";
    	    			pkList = pkList + fName;
    	    		}
    			} else {
    				if (fa!=null && fa.getPkeySeqNum() != null 
    					&& fa.getPkeySeqNum() > 0) {
    					String fName = "F_" + fa.getFormatAttrId();
    					if (first) 
    						first = false;
    					else
    						pkList = pkList + ", ";
    					pkList = pkList + fName;
    				}
    			}
    		}
    		retStr = "CREATE INDEX " + newTableName + "_IF3 on " + newTableName + " ( " + pkList + " )";
    	}	    	
    	return retStr;
    }

    /**
     * Keys are "F_<formatAttrId>". Columns without an override option are left out. A null detail
     * or column set gives an empty map.
     */
    private static HashMap<String,Long> syncImportConfigGetOverrideOptionsMap(BimportConfigDetail icd) throws Exception {
    	HashMap<String,Long> retVal = new HashMap<String,Long>();
    	if (icd != null && icd.getBimportConfigColumns() != null) {
    		Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
    		while (iter.hasNext()) {
    			BimportConfigColumn icc = iter.next();
    			if (icc.getOverrideOptionInd()!=null) {
    				retVal.put("F_" + icc.getBformatAttr().getFormatAttrId(),icc.getOverrideOptionInd());
    			}
    		}
    		return retVal;
    	}
    	return retVal;
    }

    /**
     * Each key column must be equal on both tables or null on both, so rows with null key parts
     * still pair up. The terms are joined with AND. An empty map gives an empty string, and an
     * unknown format attribute throws.
     */
    private static String constructPriKeyClause(HashMap<Long, String> priKeyNames, 
    			String firstTabName, String secondTabName) throws Exception {
        String retValue = "";
        Iterator<Long> iter = priKeyNames.keySet().iterator();
        boolean first = true;
        while (iter.hasNext()) {
            Long pkeySeqNum = iter.next();
            String pkeyName = priKeyNames.get(pkeySeqNum);
            Long fmtAttrId = EPIMUtility.getFormatAttrIdFromFName(pkeyName);
            BformatAttr thisFa = FmtAttrManager.getInstance().getFormatAttrObj(fmtAttrId);
            if (thisFa == null) throw new Exception("Invalid FormatAttrId: " + fmtAttrId);
            thisFa.getDataType();
            if (!first) {
                retValue += " AND ";
            } else {
                first = false;
            }
            // For key F_5 this appends "(a.F_5 = b.F_5 or (a.F_5 is null and b.F_5 is null) )".
            retValue += "(" + firstTabName + "." + pkeyName + " = " + secondTabName + "." + pkeyName;
            retValue += " or (" + firstTabName + "." + pkeyName + " is null and " + secondTabName + "." + pkeyName + " is null) )";
        }
        return retValue;
    }

    /**
     * Returns the input unchanged unless mustCast is true and the input is non-null.
     */
    private static String addCast(String input,boolean mustCast) {
    	String retVal = input;
    	
    	if (mustCast && retVal!=null ) {
    		retVal = "cast(" + retVal + " as varchar)";
    	}
    	return retVal;
    }

    private static String composeCteStr(String newTableName, String mappedAttrStrForNew, 
			String mappedAttrStrForOld) throws Exception {
		String retValue = "";
		
		// The two ? placeholders take the id range [start, end) bound by the block loop. The
		// column names come from the plain list and the values from the converted list. Both lists
		// are built from the same column iteration, so their counts and order match.
		retValue = "WITH cte1 (" + mappedAttrStrForOld + ",id) AS (select " + mappedAttrStrForNew
				+ ", id " + "from " + newTableName + " where (id>=? and id<?))";
		return retValue;
	}

	private static String composeUnionQrySelectStr(String mappedAttrs, boolean isNew) {
		String retValue = "";
		
		if (isNew) {
			// Every "F_" occurrence is qualified. This is only correct for a plain name list with
			// no function calls.
			String cte1Attrs = mappedAttrs.replaceAll("F_", "cte1.F_");
			retValue = " 'newTable' as tableName," + cte1Attrs + ",cte1.id";
		} else {
			// Old rows carry id 0, so max(id) in the grouped select yields the new row's id.
			retValue = " 'oldTable' as tableName," + mappedAttrs + ",0 as id";
		}
		return retValue;
	}

	/**
	 * Used over groups of identical values. With count(*)=1 the min and max simply return the
	 * single row's table tag and id.
	 */
	private static String composeUnionQrySelectStr(String mappedAttrs) {
		String retValue = "";
		
		retValue = " min(tableName) as tableName," + mappedAttrs + ",max(id) as id";
		return retValue;
	}

    /* builds the comma separated select list of the mapped attribute columns,
       optionally wrapping character and date columns in conversion functions */
    private static String composeMappedAttrStr(BimportConfigDetail icd, 
    		boolean specialCharConvert, boolean convertTrim ) throws Exception {
       String retValue = "";
       
       FmtAttrManager fam = FmtAttrManager.getInstance();
       /* schema prefix for the conversion functions; none on PostgreSQL */
       String prefix = "dbo.";
       if (DataAccessHelper.isPostgreSQL) prefix="";
       
       if (icd.getBimportConfigColumns() != null 
    		   && icd.getBimportConfigColumns().size()>0) {
    	   
    	   Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
    	   boolean first = true;
    	   while (iter.hasNext()) {
    		   BimportConfigColumn icc = iter.next();
    		   String fname = "F_" + icc.getBformatAttr().getFormatAttrId();
    		   String dataType = fam.getFormatAttrDataType(icc.getBformatAttr().getFormatAttrId());
    		   
    		   if (dataType!=null && dataType.toUpperCase().contains("CHAR")) {
    			   // Called with false, so the name stays as is.
    			   fname = addCast(fname,false); 
    		   }
    		   
    		   if (first) 
    			   first = false;
    		   else 
    			   retValue = retValue + ",";
    		   if (dataType!=null && dataType.toUpperCase().contains("CHAR")) {
    			   // The special character conversion takes precedence over trimming when both
    			   // flags are set.
    			   if (specialCharConvert) {
    				   retValue = retValue + prefix + "epim_convert_xml_special_chars(" 
    						   + fname + ") as " + fname;
    			   } else if (convertTrim) {
    				   retValue = retValue + prefix + "epim_convert_empty_str_to_null(ltrim(" 
							   + fname + ")) as " + fname;
    			   } else {
    				   retValue = retValue + fname;    				   
    			   }
    		   } else if (DataAccessHelper.isSQLServer 
    				   && dataType != null
    				   && (dataType.toUpperCase().contains("DATE")
    				       || dataType.toUpperCase().contains("TIME"))
    				   && convertTrim ) {
				   // On SQL Server, style 120 renders dates as "yyyy-mm-dd hh:mi:ss" text, so new
				   // and old values compare in the same form.
				   retValue = retValue + "convert(varchar, " + fname + ", 120) as " + fname;
    		   } else {
    			   /* just select the name */
    			   retValue = retValue + fname;    				   
    		   }
    	   }
       } 
       return retValue;
   }

    /**
     * Runs updateSt over consecutive id ranges of blockSize and commits after each range. With
     * blockSize 50000 and ids 1..120000 the ranges are [0,50000), [50000,100000), [100000,150000).
     * The next MIN(id) >= 150000 is NULL, read as 0, which stops the loop. Both statements are
     * closed on normal completion.
     */
    private static void syncImportConfigExecuteSqlInBlocks(Connection conn, 
									   PreparedStatement updateSt,
									   PreparedStatement repeatSt, 
									   int blockSize, 
									   int numParams, 
									   long startTime,
									   DateFormat df, 
									   String logMsg) throws Exception {
		boolean done;
		long idVal = 0;
		done = false;
		ResultSet rs = null;
		
		try {
			while (!done) {
				updateSt.setLong(1, idVal);
				updateSt.setLong(2, idVal + blockSize);
				// Four-parameter statements repeat the same range inside their subquery.
				if (numParams == 4) {
					updateSt.setLong(3, idVal);
					updateSt.setLong(4, idVal + blockSize);
				}
				updateSt.execute();
				conn.commit();
				
				repeatSt.setLong(1, idVal + blockSize);
				rs = repeatSt.executeQuery();
				if (rs.next()) {
					// getInt returns 0 for a NULL minimum, and that is the end signal.
					idVal = rs.getInt(1);
					if (idVal == 0) {
						done = true;
					}
					rs.close();
				} else {
					done = true;
				}
			}
			repeatSt.close();
			updateSt.close();
		} catch (Exception e) {
			throw e;
		}
		finally {
			try {
				if ( rs != null) rs.close();
			} catch (Exception e) {}
		}
	}

    /**
     * Marks rows in the new table with src1 values: 11 for items not in the old contents, 2 for
     * changed items, and 1 for unchanged items. It then trims both tables and swaps them.
     * logFileWriter must be set before this is called.
     */
    private void syncImportConfigRemoveExtraneousRows(Connection conn, String newTableName, String oldContentsViewName, HashMap<Long, String> priKeyNames1, 
    		                                      BimportConfigDetail icd, Long jobId) 
            throws Exception {
        ResultSet rs = null;
        String updateSql = "";
        String priKeyClause = "";
        int blockSize = 50000;
        long start = System.currentTimeMillis();
        DateFormat df = new SimpleDateFormat( "HH 'hours', mm 'mins,' ss 'seconds'");
        PreparedStatement selectSt = null;      
        PreparedStatement updateSt = null;      
        PreparedStatement repeatSt = null;    
        try
        {
            String withNoLock = "";
            // On SQL Server the id lookups read without taking shared locks.
            if (DataAccessHelper.isSQLServer) withNoLock = "WITH (NOLOCK)";
            String repeatSql = "Select MIN(id) FROM "+newTableName + " " + withNoLock + " WHERE id >= ?";
        	
        	if (priKeyNames1.size() > 0) {
                priKeyClause = constructPriKeyClause(priKeyNames1, newTableName, oldContentsViewName);
            }
            
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "Begin Delta Processing for Full Repository Replacement", Calendar.getInstance().getTime()));
            
            updateSql = "update " + newTableName + " set src1=11 where id>=? AND id<? AND id not in (select " + newTableName + ".id from "
                    + oldContentsViewName + ", " + newTableName + " where " + priKeyClause;            
            if (priKeyClause!=null && priKeyClause.length() > 0) {
            	updateSql += " AND " + newTableName + ".id>=? and " + newTableName + ".id<?)";
            }
            
            logger.log(Level.FINE,updateSql);

            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            // Rows with no key match in the old contents get src1=11. This keeps them out of the
            // src1=1 comparison and deletion below.
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,4,start,df,"(mark new items in newTable)");
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Marking New Items --", Calendar.getInstance().getTime()));

        
            // Examine the newTable for existing items that may have changes
            if (priKeyNames1.size() > 0) 
            	priKeyClause = constructPriKeyClause(priKeyNames1, "new", "x");

            // The converted lists trim text, turn empty text into null and render SQL Server dates
            // as text. Both sides use them, so formatting differences do not count as changes.
            String mappedAttrStrForOld = composeMappedAttrStr(icd,false,false);
            String mappedAttrStrForNewMod = composeMappedAttrStr(icd,false,true);
            String mappedAttrStrForOldMod = composeMappedAttrStr(icd,false,true);
            
            // New and old rows are unioned and grouped on all mapped columns. A group of exactly
            // one row tagged newTable is a new value set with no identical old row, so that row
            // gets src1=2. A value set that occurs more than once across both sides is not marked.
            String unionQrySelectStr = composeUnionQrySelectStr(mappedAttrStrForOld);
            String unionQrySelectStrForNew = composeUnionQrySelectStr(mappedAttrStrForOld,true);
            String unionQrySelectStrForOld = composeUnionQrySelectStr(mappedAttrStrForOldMod,false);

            String cteStr = composeCteStr(newTableName,mappedAttrStrForNewMod,mappedAttrStrForOld);
            // Only rows still at src1=1 are compared. This relies on composeCteStr producing
            // "where (" once.
            String newCteStr = cteStr.replace("where (", "where src1=1 and (");

            // Mark the items whose values differ from the old contents with src1=2
            updateSql = newCteStr
                    + " update "
                    + newTableName
                    + " set src1=2 where id in (select id from (select "
                      + unionQrySelectStr
                      + " from (select " + unionQrySelectStrForNew + " from cte1"
                      + " UNION ALL select " + unionQrySelectStrForOld + " from " 
                      + oldContentsViewName + " old) tmpQry "
                      + " group by " + mappedAttrStrForOld
                      + " having count(*)=1) unionQry where tableName='newTable')";
            logger.log(Level.FINE,updateSql);
            
            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,2,start,df,"(mark different items in newTable)");

            conn.commit();
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Marking Modified Items --", Calendar.getInstance().getTime()));

            // The aliases "new" and "x" match the key clause rebuilt above. Old rows that match an
            // imported item are removed, so only items absent from this import remain in the old
            // contents.
            if (DataAccessHelper.isSQLServer){
                updateSql = "delete x from " + oldContentsViewName + " x JOIN " + newTableName + " new " 
                      + "ON "+ priKeyClause + " WHERE new.id>=? AND new.id<?";
            } else if (DataAccessHelper.isPostgreSQL) {
                /* new and x are aliases for the two tables */
                updateSql = "delete from " + oldContentsViewName + " as x USING " + newTableName + " as new " 
                		+ "WHERE " + priKeyClause + " AND new.id>=? AND new.id<?";
            }
            logger.log(Level.FINE,updateSql);
            
            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,2,start,df,"(leaving inactive items in oldTable)");
            conn.commit();
            logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Leaving previous table with INACTIVE items only --", Calendar.getInstance().getTime()));

            
            // Remove the unchanged items from the newTable
            updateSql = "delete from " + newTableName + " WHERE src1=1 AND (id>=? AND id<?)";
            logger.log(Level.FINE,updateSql);
            
            repeatSt = conn.prepareStatement(repeatSql);
            updateSt = conn.prepareStatement(updateSql);
            // Rows still at src1=1 are unchanged, so only inserts (11) and updates (2) stay.
            syncImportConfigExecuteSqlInBlocks(conn,updateSt,repeatSt,blockSize,2,start,df,"(deleting not new or not updated items from newTable)");
            conn.commit();
			logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of Leaving new table with updates/inserts only --", Calendar.getInstance().getTime()));

            // Now move the data back to new Table name ...
            syncImportConfigBringOrigData(newTableName,icd,jobId,conn);

            // Drop the newTable ...
            try {
                // Drop failures are ignored so a missing table does not stop the swap.
                DataAccessHelper.dropTable(newTableName);
            } catch (Exception e1) {
            }
            
            // Drop the previous typed table
            try {
            	DataAccessHelper.dropTable(newTableName.replace("_TYPED", ""));
            } catch (Exception e1) {
            }
            

            // rename the _TMP table to the table name without _TYPED
            String updatedTableName = newTableName.replace("_TYPED", "");
            // The _TMP table replaces the base name only after both drops above.
            renameTable(newTableName + "_TMP", updatedTableName,conn);
            conn.commit();
            
            /* 
             * update inactive items to inactive status 
             */            
	        MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), this.bsession);
			BformatAttr statusFa = repositoryDataFacade.findSpecialFunctionFmtAttr(mro, 4L);
			String statusValue = "";
			if (statusFa==null) {
				logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- CANNOT SET INACTIVE STATUS because STATUS ATTRIBUTE NOT DEFINED!  --", Calendar.getInstance().getTime()));
			} else {
				statusValue = icd.getInactiveStatusValue();
				// An empty or blank inactive status value skips the status update entirely and
				// only logs why.
				if (statusValue==null || statusValue.trim().length()<=0) {
					logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- NOT SETTING INACTIVE STATUS on items not included in this Import because STATUS VALUE IS EMPTY.  --", Calendar.getInstance().getTime()));
				} else {
	    			int faSize = statusFa.getAttributeSize().intValue();
	                // Truncation keeps faSize-1 characters. With size 10, a 12 character value
	                // becomes 9 characters.
	                if (faSize < statusValue.length()) {
	                	statusValue = statusValue.substring(0,faSize-1);
	                }
	                
	                // This walks the ids of the old contents, which now hold only the items
	                // missing from the import.
	                repeatSql = "Select MIN(id) FROM "+oldContentsViewName + " " + withNoLock + " WHERE id >= ?";
	                repeatSt = conn.prepareStatement(repeatSql);

	                CallableStatement cs = conn.prepareCall("{call epim_update_bulk_from_sql(?,?,?,?,?)}");
	                long idVal = 0L;
	                int reposId = icd.getBmasterRepository().getMasterRepositoryId().intValue();
	                String snapN = "B_SNAPSHOT_" + reposId;
	                String statusFName = "snap.F_" + statusFa.getFormatAttrId().intValue();
	                // quotes are doubled because the value is embedded in a SQL literal
	                String inactiveClause = "(" + statusFName + " is null or " + statusFName + " <> '" + statusValue.replace("'", "''") + "')";
	                boolean done = false;
	                rs = null;
	                while (!done) {
	                	cs.setString(1, icd.getBmasterRepository().getName());
	        			cs.setString(2, statusFa.getName());
	        			cs.setString(3, statusValue);
	        			
		    			// Only items whose snapshot status is null or different from the inactive
		    			// value are passed on, so items already inactive are not touched again.
		    			String qry = "select otn.ITEM_ID from " + oldContentsViewName 
		    					+ " otn, " + snapN + " snap where otn.id>=" 
		    					+ idVal + " and otn.id<=" + (idVal + blockSize) + " and otn.ITEM_ID=snap.ITEM_ID and " + inactiveClause; 
	        			cs.setString(4, qry);
	        			cs.setString(5, "<Options><CreateHistory>Yes</CreateHistory><ModifyDate>Yes</ModifyDate></Options>");
	        			cs.execute();
	        			conn.commit();
	        			
	        			// Each procedure call is committed before the next id range is looked up.
	        			repeatSt.setLong(1, (idVal + blockSize));
	    				rs = repeatSt.executeQuery();
	    				if (rs.next()) {
	    					idVal = rs.getLong(1);
	    					if (idVal == 0) {
	    						done = true;
	    					}
	    					rs.close();
	    				} else {
	    					done = true;
	    				}
	                }
       			    conn.commit();
	    			repeatSt.close();
	    			cs.close();
	                logger.log(Level.FINE,"call epim_update_bulk_from_sql");
	                logFileWriter.println(MessageHelper.formatMessage(env.getMessageByLocale("catalog.syncIn.delta", this.bsession), "  -- End of update status for INACTIVE items --", Calendar.getInstance().getTime()));
				}
			}	                
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception: EPIM_SYNC_OLD_DATA: " + oldContentsViewName + "  msg: " + e.getMessage());
			throw e;
		}
		finally
		{
			if (rs != null) try { rs.close(); } catch (Exception e) {}
			if (selectSt != null) try { selectSt.close(); } catch (Exception e) {}
			if (updateSt != null) try { updateSt.close(); } catch (Exception e) {}
			if (repeatSt != null) try { repeatSt.close(); } catch (Exception e) {}
		}
    }

    /**
     * Only VARCHAR attributes are cut, to attribute size minus one characters. Other types return
     * the value unchanged.
     */
    private static String syncImportConfigGetChangeNotifyValue(BimportConfigDetail icd) throws Exception {
        String value = icd.getChangeNotifyValue();
        BformatAttr fa = icd.getBformatAttr();
        if ( fa.getDataType()!=null && fa.getDataType().trim().toUpperCase().contains("VARCHAR"))
        {
            int faSize = fa.getAttributeSize().intValue();

            if (faSize < value.length()) {
                value = value.substring(0,faSize-1);
            }
        }
        return value;
    }

  /**
   * Builds tableName_TMP with one varchar column per format attribute of icd. It then fills it by
   * joining tableName with the same name minus "_TYPED" on id. The create is committed before the
   * insert.
   */
  private static void syncImportConfigBringOrigData (
    String tableName, BimportConfigDetail icd, Long jobId, Connection conn)
    throws Exception
  {
    PreparedStatement st = null;
    PreparedStatement rst = null;
    
    try
    {
      // Removes every "_TYPED" occurrence, e.g. "X_TYPED" gives "X", the untyped source table.
      String pltTableName = tableName.replace("_TYPED","");
      String allTableCols = "";
      String crtTableCols = "";
      String pltTableCols = "";
      
      String prefix = "plt.";
      Iterator<BimportConfigColumn> colIter = icd.getBimportConfigColumns().iterator();
      while (colIter.hasNext()) 
      {
        BimportConfigColumn icc = colIter.next();
        BformatAttr col = icc.getBformatAttr();
      
        String fName = "F_"+col.getFormatAttrId();
  
        if (allTableCols.length() > 0)
        {
          allTableCols += ", ";
          crtTableCols += ", ";
          pltTableCols += ", ";
        }
        
        allTableCols += fName;
        crtTableCols += fName + DataAccessHelper.getVarcharMaxSQL();
        pltTableCols += prefix+fName+" as "+fName;
      }
        
      String sql= "create table "+tableName+"_TMP "+
        "(item_id BIGINT "+DataAccessHelper.getTableIdentitySQL()+", id BIGINT, parentid BIGINT,"+
        crtTableCols+",src1 bigint, src2 bigint, primary key (item_id))";
        
      st=conn.prepareStatement(sql);
      st.execute();
      st.close();
      conn.commit();  
      
      // The inner join on id copies only rows present in both tables. parentid is always 0, and
      // column values come from the untyped table.
      sql=  "insert into "+tableName+"_TMP (id,parentid,"+allTableCols+","+
            "src1,src2) select updates.id, 0,"+pltTableCols+", "+
            "updates.src1, updates.src2 from "+tableName+" updates, "+
            pltTableName+ " plt where updates.id=plt.id";

      st=conn.prepareStatement(sql);
      st.execute();
      st.close();
      conn.commit();      
    }
    catch(Exception e)
    {
       logger.log(Level.SEVERE,"Exception: syncImportConfigAlterNewHtml "+"  msg: "+e.getMessage());
      throw e;
    }
    finally
    {
      if(rst != null)
      {
        try{rst.close();}catch (Exception e) {}
      }
      if(st != null)
      {
        try{st.close();}catch (Exception e) {}
      }
    }
  }

  /**
   * Recreates the old-data table, adds its key index, and fills it from the repository snapshot
   * table. The table name stored on icd is used when present.
   */
  private void syncImportConfigSetupOldSource(Connection conn,
                                              String selectAttrs, String selectAsAttrs, 
                                              BimportConfig ic, BimportConfigDetail icd, 
                                              Bsession bsession)
    throws Exception
  {
    PreparedStatement st = null;
    ResultSet rs = null;
    String updateSql = "";
    
    try
    {
      String oldDataTableName = icd.getOldContentsViewName();
      String newDataTableName = icd.getNewContentsViewName();
      
      // If either stored name is blank, both names are regenerated from the import config id (e.g.
      // 42 gives EPIM_SYNC_OLD_DATA_42) and written to B_IMPORT_CONFIG_DETAIL. Only the old name
      // is set back on icd.
      if (oldDataTableName == null || oldDataTableName.trim().length() == 0 || 
          newDataTableName == null || newDataTableName.trim().length() == 0)
      {
        oldDataTableName = "EPIM_SYNC_OLD_DATA_"+ic.getImportConfigId();
        newDataTableName = "EPIM_SYNC_NEW_DATA_"+ic.getImportConfigId();
        
        int icdId = icd.getImportConfigDetailId().intValue();
        updateSql = "update B_IMPORT_CONFIG_DETAIL set OLD_CONTENTS_VIEW_NAME='"+oldDataTableName+
          "', NEW_CONTENTS_VIEW_NAME='"+newDataTableName+
          "' where IMPORT_CONFIG_DETAIL_ID="+icdId;
          
        st =  conn.prepareStatement(updateSql);
        st.execute();
        conn.commit();
        st.close();
        icd.setOldContentsViewName(oldDataTableName);
      }

      // Drop failures are ignored so that a table which does not exist yet does not stop setup.
      try { DataAccessHelper.dropTable(oldDataTableName); } catch (Exception e) { }
      try { DataAccessHelper.dropTable(newDataTableName); } catch (Exception e) { }
        
      StringBuffer newSelectAttrs = new StringBuffer();
      String allTableCols = composeTableCols(selectAttrs, ic, icd, newSelectAttrs);
        
      // PostgreSQL gets an unbounded varchar, and other databases get nvarchar(50).
      String varcharStr = "nvarchar(50)";
      
      if (DataAccessHelper.isPostgreSQL)
      {
        varcharStr = "varchar";
      }
      
      // allTableCols must end with a separator, because sync_action follows it directly.
      String sql = "create table " +oldDataTableName +
                  "(id BIGINT "+DataAccessHelper.getTableIdentitySQL()+", ITEM_ID BIGINT, "+
                  allTableCols+" sync_action " + varcharStr + ", primary key (id))";
        
      PreparedStatement createSt =  conn.prepareStatement(sql);
      createSt.execute();
      createSt.close();
        
      String pkIdx = composePkIndex(ic, icd, oldDataTableName);
      st =  conn.prepareStatement(pkIdx);
      st.execute();
      st.close();
      conn.commit();
      
      // Every row copied from the repository snapshot is tagged 'exists' in sync_action.
      updateSql = "insert into " + oldDataTableName + " (ITEM_ID,"+newSelectAttrs.toString()+ 
                  "sync_action) select ITEM_ID,"+newSelectAttrs.toString()+"'exists'";
                  
      updateSql += (" from " + "B_SNAPSHOT_"+
      icd.getBmasterRepository().getMasterRepositoryId());
      
      // Drops a comma that sits directly before the FROM clause. The pattern has no regex
      // metacharacters, so it matches literally, and only its first occurrence changes.
      updateSql = updateSql.replaceFirst(", from B_", " from B_");
      
      logger.log(Level.FINE, updateSql);

      st =  conn.prepareStatement(updateSql);
      st.execute();
      st.close();
      conn.commit();
    }
    catch(Exception e)
    {
       logger.log(Level.SEVERE,"Exception: "+"EPIM_SYNC_OLD_DATA_"+ic.getImportConfigId() + 
                "  msg: "+e.getMessage());
      throw e;
    }
    finally
    {
      if (rs != null)
      {
        try{rs.close();} catch (Exception e) {}
      }
      if (st != null)
      {
        try{st.close();} catch (Exception e) {}
      }
    }
  }

  /**
   * Creates the <source table>_TYPED table with its indexes. It then builds an insert that takes,
   * per primary-key combination, the source row with the lowest id.
   */
  private void syncImportConfigSetupNewSource(Connection conn,
                                              String selectAttrs, String selectAsAttrs,
                                              BimportConfig ic, BimportConfigDetail icd, 
                                              Bsession bsession, TableColumnInfo tabColInfo,
                                              Bjob job, ImportOptionsObj importOptions)
    throws Exception
  {
    PreparedStatement st = null;
    ResultSet rs = null;
    String updateSql = "";
    
    try
    {
      StringBuffer newSelectAttrs = new StringBuffer();
    
      String pltTableName =  tabColInfo.getTableName();
        
      String allTableCols = composeTableCols(selectAttrs, ic, icd, newSelectAttrs);
      selectAttrs = newSelectAttrs.toString();

      String newTableName =  tabColInfo.getTableName()+"_TYPED";
  
      ArrayList<String> priKeyWhereNotNullStrList = new ArrayList<>();
      ArrayList<String> priKeyStrList = new ArrayList<>();
      
      // Key column order follows the map's iteration order, and the same list drives both the
      // select and the group by.
      if (tabColInfo.getPriKeyNames() != null && tabColInfo.getPriKeyNames().size() > 0)
      {
        Iterator<Long> iter = tabColInfo.getPriKeyNames().keySet().iterator();
    
        while (iter.hasNext())
        {
          Long key = iter.next();
          String value = tabColInfo.getPriKeyNames().get(key);
          
          priKeyStrList.add(value);
          priKeyWhereNotNullStrList.add(value+" is not null ");
        }        
      }
      
      // allTableCols must end with a separator, because src1 follows it directly.
      String sql = "create table "+newTableName+"(item_id BIGINT "+DataAccessHelper.getTableIdentitySQL()+" not null, "+
          "id BIGINT not null, "+ allTableCols+" src1 bigint, src2 bigint, primary key (item_id))";

      PreparedStatement createSt = conn.prepareStatement(sql);
      createSt.execute();
      createSt.close();
  
      createIndexes(conn, ic, icd, newTableName);

      // Index on src1 to support lookups by source flag on the typed table.
      sql = "create index " + newTableName + "_IF2 on " + newTableName + " ( src1 )";
      
      st = conn.prepareStatement(sql);
      st.execute();
      st.close();

      conn.commit();
      
      // NOLOCK is a SQL Server table hint. PostgreSQL has no such syntax, so it is omitted there.
      String noLockStr = " WITH (NOLOCK)";
      
      if (DataAccessHelper.isPostgreSQL)
      {
        noLockStr = "";
      }

      // Only the row with the lowest id per primary key combination is copied
      updateSql = "insert into "+newTableName+" (id,"+selectAttrs;
      // Rows loaded from the source are marked src1 = 1 and src2 = 0.
      updateSql += "src1,src2) select tableA.id, "; 
      updateSql += syncImportConfigAddConvertXml("tableA.", selectAttrs, ic, icd)+" 1 as src1, 0 as src2 ";
        
      updateSql += " from " + pltTableName + " tableA "+noLockStr+" INNER JOIN ";

      updateSql += "(select min(id) as tableBId ";
      // needFirstComma is true because this follows "min(id) as tableBId". Keys [A,B] give ",A,B"
      // before the prefix step, and no keys give an empty string.
      updateSql += constructPriKeyStr("", priKeyStrList, true, false, ic, icd);
        
      updateSql += " from " + pltTableName+ " tableB ";
      // Key columns are joined with OR, so a row is kept when at least one key is non-null, e.g. "
      // WHERE (A is not null  OR B is not null )". An empty list adds no filter.
      updateSql += constructPriKeyNotNullStr(priKeyWhereNotNullStrList);
      // With no key columns this groups by " id", so every row is its own group and all non-empty
      // rows are copied.
      updateSql += " group by " + constructPriKeyStr(priKeyStrList, false, true);
      updateSql += ") a ON tableA.id = a.tableBId ";

      logger.log(Level.FINE, updateSql);
      
      // The insert is not run here. It is passed on to be loaded in chunks for this job.
      conn.commit();
      syncImportConfigLoadBatchTableInChunks(job.getJobId(), icd, newTableName,
                                             updateSql, conn, importOptions);        
    }
    catch(Exception e)
    {
      logger.log(Level.SEVERE,"Exception: "+"EPIM_SYNC_OLD_DATA_"+ic.getImportConfigId() + 
              "  msg: "+e.getMessage());
      throw e;
    }
    finally
    {
      if (rs != null)
      {
        try{rs.close();} catch (Exception e) {}
      }
      if (st != null)
      {
        try{st.close();} catch (Exception e) {}
      }
    }
  }

  private void getAndWriteErrors(Connection conn, Long jobId, String errorStatus,
                                 boolean doHeader, PrintWriter errorFileWriter)
    throws Exception
  {
  
    int batchSize = 200;
    // Pages are inclusive 1-based ranges: 1-200, then 201-400, and so on. Paging stops at the
    // first empty or null page.
    int start = 1;
    int irow = 0;
    int end = batchSize;
    boolean done = false;
    
    while (!done)
    {
        ArrayList<String> resultList = SyncInResultObject.getImportValidationErrorRows(conn, jobId, errorStatus, start, end);
        if (resultList != null && resultList.size() != 0)
        {
            Iterator<String> iter = resultList.iterator();
            
            while (iter.hasNext() )
            {
              String row = iter.next();
              // The first row fetched is written only when doHeader is set. Callers pass true for
              // just the first status with errors, so the header line appears once in the file.
              if (irow > 0 || (irow == 0 && doHeader))
              {
                writeLog(errorFileWriter, row);
              }
              ++irow;
            }
            start = end + 1;
            end += batchSize;
        }
        else
        {
            done = true;
        }
    }
  }

  /**
   * Opens in append mode with autoflush on. Returns null when the path is null or empty.
   */
  private PrintWriter createLogWriter(String filepath) throws CatalogException
  {
    PrintWriter  logFileWriter1 =  null;
    if(filepath!=null && filepath.length() > 0)
    {
      try
      {
        FileOutputStream out = new FileOutputStream (filepath, true);
        logFileWriter1 = new PrintWriter (new BufferedWriter(new OutputStreamWriter(out)), true);
      }
      catch (Exception e)
      {
        Object[] myObj = {filepath};
        throw new CatalogException("catalog.syncIn", "catalog.error.setLogFile", myObj, e, bsession);
      }
    }
    return logFileWriter1;
  }

  /**
   * Writes validation errors for three statuses to the error file in a fixed order, records the
   * total on the history record, and zips the file. Any exception after the start of the try block
   * ends the method with the counts reached so far.
   */
  private int createErrorExport(ImportOptionsObj importOptions, Bjob job , PrintWriter errorFileWriter,
          Connection conn, Session session)
    throws Exception
  {
    int numOfImportErrors = 0;
    PreparedStatement st = null;
    ResultSet rs = null;
    
    String errorStatus0 = env.getConfig("sync.in.result.validateInput.status.error.with.import","ERROR WITH DATA IMPORT");
    String errorStatus1 = env.getConfig("sync.in.result.validateInput.status.error.without.import","ERROR WITHOUT DATA IMPORT");
    String errorStatus2 = env.getConfig("sync.in.result.validateInput.status.error.busKey.without.import","BK_ERROR WITHOUT DATA IMPORT");
    boolean doHeaderOutput = false;
    
    logger.log(Level.FINE, "Enter");
    
    int totalErrorCount = 0;
    try
    {
      if (errorFileWriter == null)
      {
        errorFileWriter = createLogWriter(importOptions.getErrorFileName());
      }

      
      // Status order here fixes the order of sections in the error file.
      numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus0);
      
    
        totalErrorCount = numOfImportErrors;
        
        boolean createdHeaderFlag = false;
        
        if (numOfImportErrors > 0)
        {
          createdHeaderFlag = true;
          doHeaderOutput = true;
          
            String errorStatus = errorStatus0;
            
            getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
        
        }

      numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus1);
      totalErrorCount += numOfImportErrors;
        
        if (numOfImportErrors > 0)
        {

            doHeaderOutput = false;
          
          if (!createdHeaderFlag)
          {
            createdHeaderFlag = true;
            
              doHeaderOutput = true;
              
            
          }
            String errorStatus = errorStatus1;
            
            getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
        }
          
        numOfImportErrors = SyncInResultObject.getImportValidationErrorCount(conn, job.getJobId(), errorStatus2);
        totalErrorCount += numOfImportErrors;        
        if (numOfImportErrors > 0)
        {
            doHeaderOutput = false;
          
          if (!createdHeaderFlag)
          {
            createdHeaderFlag = true;
            
              
              doHeaderOutput = true;
            
          }
            String errorStatus = errorStatus2;
            
            getAndWriteErrors(conn, job.getJobId(), errorStatus, doHeaderOutput, errorFileWriter);
          }
      // Closing flushes buffered rows to disk before the same file is read back for zipping.
      errorFileWriter.close();
        
        if (totalErrorCount > 0)
        {
          syncInHistoryVO.setNumItemErrors(new Long(totalErrorCount));
          SyncInJobSetting.getInstance().updateSyncInHistoryErrorCount(job.getJobId(), totalErrorCount);
          updateSyncInHistoryStatus(session);
        }
        
        // For "/tmp/err.csv", fileName becomes "/tmp/err" and shortName becomes "err.csv". The zip
        // is "/tmp/err.zip", and the file read is always fileName plus ".csv", whatever the
        // original extension.
        String fileName = importOptions.getErrorFileName();
        String shortName = fileName;
        int dotLocation = fileName.lastIndexOf(".");
        if (dotLocation > 0)
        {
          fileName = fileName.substring(0, dotLocation);
        }
        int slashLocation = fileName.lastIndexOf("/");
        if (slashLocation > 0)
        {
          shortName = shortName.substring(slashLocation+1);
        }
        
        // Zip the error file, then delete the unzipped one
        FileOutputStream fos = new FileOutputStream(fileName + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(fos));
        File errorFile = new File(fileName + ".csv");
        FileInputStream fis = new FileInputStream(errorFile);
        
        ZipEntry entry = new ZipEntry(shortName);
        zip.putNextEntry(entry);
        
        int count=0;
        
        int BUFFER = 2048;
        
        byte data[] = new byte[BUFFER];
        
        while((count =fis.read(data,0,BUFFER))!=-1)
        {
          zip.write(data,0,count);
        }
        
        fis.close();
        zip.close();
        
        // Any failure to delete the uncompressed file is ignored.
        try { errorFile.delete(); } catch (Exception e) {}
        
        logger.log(Level.FINE, "Exit");
  
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (rs != null)
      {
        try{rs.close();}catch (Exception e) {}
      }
      if (st != null)
      {
        try{st.close();}catch (Exception e) {}
      }
    }
    logger.log(Level.INFO, "Exit");
    // This is the count for the last status queried (errorStatus2). The sum across statuses goes
    // to syncInHistoryVO instead.
    return numOfImportErrors;
  }

  private static String constructPriKeyNotNullStr(ArrayList<String> list)
  {
    String retValue = "";
    boolean first = true;
    
    if (list != null && list.size() > 0)
    {
      Iterator<String> iter = list.iterator();
      
      while (iter.hasNext())
      {
        String val = iter.next();
        
        if (first)
        {
          retValue += (" WHERE (");
          first = false;
        }
        else
        {
          retValue += (" OR ");
        }
          
        retValue += (val);
      }
        
      retValue += (")");
      return retValue;
    }
    else
    {
      return retValue;
    }
  }

  /**
   * The prefix is applied to the key list by syncImportConfigAddConvertXml.
   */
  private static String constructPriKeyStr(String prefix, ArrayList<String> priKeyStrList, boolean needFirstComma, 
      boolean useIDifEmpty, BimportConfig ic, BimportConfigDetail icd)
    throws Exception
  {
    return syncImportConfigAddConvertXml(prefix, constructPriKeyStr(priKeyStrList, needFirstComma, useIDifEmpty),  ic, icd);
  }

  private static String constructPriKeyStr(ArrayList<String> priKeyStrList, boolean needFirstComma, boolean useIDifEmpty)
  {
    String retValue = "";
    boolean first = true;
    
    if (priKeyStrList != null && priKeyStrList.size() > 0)
    {
      Iterator<String> iter = priKeyStrList.iterator();
      
      while (iter.hasNext())
      {
        String val = iter.next();
        if (first && needFirstComma)
        {
          retValue += (",");
        }
        if (first)
        {
          first = false;
        }
        else
        {
          retValue += (",");
        }
        retValue += (val);
      }
        
      return retValue;
    }
    else
    {
      if (useIDifEmpty)
      {
        retValue = " id";
      }
      return retValue;
    }    

  }

  /**
   * whereClause must carry its own WHERE keyword. Any failure returns 0, and if several rows come
   * back, the last one's value is used.
   */
  private static int getTableCount(String tableName, String whereClause, Connection conn)
  {
    int result = 0;
    try
    {
      String sql= "select count(*) from "+tableName;
      if (whereClause !=null && whereClause.length() > 0)
      {
        sql = sql+ " "+whereClause;
      }
      PreparedStatement stmt= conn.prepareStatement(sql);
      ResultSet rs = stmt.executeQuery();
      while(rs.next())
      {
        result = rs.getInt(1);
      }
      rs.close();
      stmt.close();

    }
    catch(Exception e)
    {
    }


    return result;
  }

  /**
   * A new saved set named "Copy of <id>" is stored only when no set with that id is found.
   * Otherwise this returns null.
   */
  private static BsavedSet syncImportConfigCreateSavedSet(Long previousSavedSetId, 
  BmasterRepository repo, Bsession bsession)
      throws Exception
    {
      BsavedSet ss = null;
      
      BsavedSet savedSet = SavedSetFacade.getNewInstance().getSavedSet(previousSavedSetId, bsession);
      
      if (savedSet == null)
      {
        BsavedSet bss = new BsavedSet();
        bss.setBmasterRepository(repo);
        bss.setBuser(bsession.getBuser());
        bss.setSharedInd(new Long(0));
        bss.setName("Copy of "+previousSavedSetId);
        ss = SavedSetFacade.getNewInstance().storeSavedSet(bss, bsession);
      }
      
      return ss;
    }

  private static boolean getRepoPermission(HashMap<Long,Boolean> map, Long repositoryId)
    throws Exception
  {
    boolean permission = false;
    
    // A null or empty map always yields false.
    if (map != null && map.size() > 0)
    {
      Iterator<Long> iter = map.keySet().iterator();
      
      while (iter.hasNext())
      {
        Long repoId = iter.next();
        // Ids are compared by intValue, so only their low 32 bits take part. If several keys
        // match, the last one iterated wins.
        if (repoId.intValue() == repositoryId.intValue())
        {
          Boolean value = map.get(repoId);
          permission = value.booleanValue();
        }
      }
      return permission;
    }
    else
    {
      return permission;
    }
  }

	/**
	 * Stores the sync-in job settings for a deduplication import and sends the item ids
	 * of the given view page by page as batch messages.
	 * @param viewName
	 * @param clientJob
	 * @param priKeyNames
	 * @param importOptions
	 * @param syncInHistoryVO1
	 * @param attrMap
	 * @param nonPriKeyNames
	 * @param conn
	 * @param session
	 * @param bsession1
	 * @return total batches for this syncin job, 0 when aborted
	 */
	private int syncDeduplicationResultBatches(String viewName, Bjob clientJob, HashMap<Long,String> priKeyNames, ImportOptionsObj importOptions,
			BjobHistory syncInHistoryVO1, HashMap<String, String> attrMap, ArrayList<String> nonPriKeyNames,
			Connection conn, Session session, Bsession bsession1) throws Exception{
		JMSConnectionCustomObj jmsConnectionCustomObj = null;
		int totalBatches = 0;
		if(viewName!=null){

			// get record list
			logger.log(Level.INFO, "Enter - viewName " + viewName);	

			int startRow = 1;
			int endRow = PAGE_SIZE;
			int pageSize = PAGE_SIZE;

			ArrayList<Long> clientImportIdList = getItemIdList(viewName, "ID", startRow, endRow, conn);

			int tmpTotal = getTableCount(viewName, " ", conn);

			// The history is created with the view's row count and zero processed items.
			syncInHistoryVO1.setTotalItems(new Long(tmpTotal));
			syncInHistoryVO1.setProcessingCount(new Long(0));
			// For this import the message id holds the deduplication repository name.
			syncInHistoryVO1.setMessageId(importOptions.getDeduplicationRepoName());

			// The history is committed before any batch is sent, so its totals are saved even if
			// the job aborts or sends nothing.
			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(syncInHistoryVO1);
			DataAccessHelper.commitHibernateTrx(trx);

			Long syncInJobId = clientJob.getJobId();	
			// Numbering continues from the last batch number stored for this job, so batch ids
			// keep rising across runs.
			long batchNum = SyncInJobSetting.getInstance().getLastBatchNum(syncInJobId);

			// An abort here returns 0 before any settings are stored or any batch is sent.
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				updateSyncInHistoryStatus(session);
				return 0;
			}

			// When the first page is empty, no settings are stored and 0 is returned.
			if (clientImportIdList != null && clientImportIdList.size() > 0) {

				Bview viewVO = null;
				BmasterRepository masterRepo = clientJob.getBmasterRepository();

				int totalItems = getImportTotalCount(conn, viewName);
				boolean bdelete = false;
				boolean bupdate = true;
				boolean binsert = true;
				boolean isSqlServer = DataAccessHelper.isSQLServer;

				HashMap<Long, String> itemStateFieldMap = new HashMap<Long, String>();
				HashMap<Long, ArrayList<BviewColumn>> keyMap = null;
				boolean bsynchAll = false;
				HashMap<String,String> attrDefaultOverrideMap = new HashMap<String, String>();
				HashMap<String,String> csDefaultValuesMap = initializeAttrDefaultValues(masterRepo.getMasterRepositoryId(), 
						attrDefaultOverrideMap, syncInJobId, conn, bsession1);
				HashMap<Long, String> configDefaultValuesMap = new HashMap<Long, String>();
				boolean useAlternateKeys=false;
				boolean isMulTaxNode=false;

				String slanguage = null;
				List<BruleMapping> preSaveBcodeList = RuleFacade.getInstance().getPreSaveRuleMappingListByRepoId(
						masterRepo.getMasterRepositoryId(), bsession);
				// Passed on as the string flag "1" or "0", not as a boolean.
				String isKeepRepoValuesWhenNull = "0";

				if(importOptions.getKeepRepoValuesIfNull()){
					isKeepRepoValuesWhenNull = "1";
				}

				logger.log(Level.INFO,"Store syncIn job settings");

				String defaultTaxNodeValue = null;
				String repoFreqMaxStr=null;
				// Settings must be stored before the first batch is sent. Deduplication allows
				// update and insert but never delete, and passes no view or key map.
				SyncInJobSetting.getInstance().setSyncInJobSetting(syncInJobId, syncInHistoryVO1, logFileWriter, 
						viewName, priKeyNames, nonPriKeyNames, bdelete, bupdate, masterRepo, viewVO,
						syncOptionInds, binsert, bsynchAll, isSqlServer, useAlternateKeys, keyMap, 
						importOptions, defaultTaxNodeValue,isMulTaxNode, csDefaultValuesMap,
						null, null, null, null, null, null
						,null,"0", isKeepRepoValuesWhenNull,null,
						slanguage, null, itemStateFieldMap, configDefaultValuesMap);

				SyncInJobSetting.getInstance().setColPositionToFNameMap(syncInJobId, importOptions.getColPositionToFNameMap());
				SyncInJobSetting.getInstance().setErrorFileWriter(syncInJobId, importOptions.getErrorFileWriter());
				SyncInJobSetting.getInstance().setAttrDefaultOverrideMap(syncInJobId, attrDefaultOverrideMap);
				SyncInJobSetting.getInstance().setPreSaveRuleList(syncInJobId, preSaveBcodeList);
				SyncInJobSetting.getInstance().setIsDeduplicationImport(syncInJobId, true);

				//set multi-language selection
				if(importOptions.getSyncToLanguage() != null && importOptions.getSyncToLanguage().trim().length() > 0){
					String language = importOptions.getSyncToLanguage();
					SyncInJobSetting.getInstance().setMultiLanguageSelection(syncInHistoryVO.getBjob().getJobId(), language);

					Blanguage languageObj = adminFacade.getLanguageByExtension(language, bsession);

					if(languageObj != null && languageObj.getDefaultInd() != null && languageObj.getDefaultInd().intValue() == 1){
						//language is default
						SyncInJobSetting.getInstance().setIsDefaultLanguage(syncInHistoryVO.getBjob().getJobId(), true);
					}
				}

				//check if code set is required for owner format attribute
				MasterRepositoryObject repositoryObject = repositoryFacade.getMasterRepository(masterRepo.getMasterRepositoryId(), bsession1);
				Bsession useSession = getUserSession(bsession1);
				// The owner code set and the user's group map are stored only when owner edit
				// permission must be checked and the repository has an owner format attribute.
				if(repositoryItemFacade.needCheckOwnerEditPermision(repositoryObject, useSession)){
					if(repositoryObject.getOwnerFmtAttr() != null){
						OrderedHashMap<String, BcodeSetDetail> codeSetMap = ProfileFacade.getInstance().getCodeSetDetailMap(
								repositoryObject.getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, useSession);
						HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(useSession);
						SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(syncInJobId, codeSetMap);
						SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(syncInJobId, curUserGroupNameToIdMap);
					}
				}

				logger.log(Level.FINE, "Start loop through batches");
				jmsConnectionCustomObj = JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
				// Row bounds are 1-based and inclusive. With a page size of 50, rows 1 to 50 are
				// sent first, then rows 51 to 100, until startRow passes totalItems.
				while (clientImportIdList != null && startRow <= totalItems) {

					logger.log(Level.FINE, "loop startRow" + startRow);

					batchNum++;
					totalBatches++;
					logger.log(Level.FINE, "Send notification of batchid=" + batchNum);
					JobsFacade.getNewInstance().sendBatchMessage(syncInJobId,
							1, new Long(batchNum), clientImportIdList, bsession1, jmsConnectionCustomObj);

					flushLog();
					// Abort is checked after each batch is sent. An abort returns 0 rather than
					// the number of batches already sent.
					if (checkAbortStatus()) {
						SyncInJobSetting.getInstance().abort(syncInJobId);
						logger.log(Level.INFO, "aborted");
						return 0;
					}

					startRow = endRow+1;
					endRow = endRow+pageSize;

					logger.log(Level.FINE, "Processed " + batchNum + " batches with "+ startRow + " items out of " + totalItems + " items" );

					logger.log(Level.FINE, "Query data from startRow = " + startRow + " to endRow = " + endRow);

					// re-query item ids for the next page
					clientImportIdList = getItemIdList(viewName, "ID", startRow, endRow, conn);

				}

				// close connection
				if(jmsConnectionCustomObj != null){
					// Close errors are ignored so that the last batch number is still stored and
					// the count is returned.
					try{
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					}catch(Exception ex){
						//suppress error
					}
				}

				// Stored so that a later run continues numbering after this batch.
				SyncInJobSetting.getInstance().setLastBatchNum(syncInJobId, new Long(batchNum).intValue());
				flushLog();
			}
		}
		return totalBatches;
	}

	/**
	 * Returns the number of batch messages sent for this detail. It returns 0 when icd is null,
	 * when the first page is null or empty, or when an abort is seen, even if some batches were
	 * already sent.
	 */
	private int syncImportConfigDetail(
			BimportConfig ic,
			BimportConfigDetail icd,
			Long jobId,
			HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap,
			ImportOptionsObj importOptions,
			Date effectiveDate,
			String taxNodeValue,
			BjobHistory historyVO,
			OrderedHashMap<String, String> attrNamesMap,
			HashMap<Long, String> autoGenColNameMap,
			HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap,
			Connection conn,
			Session session,
			Bsession syncSession
	)
            throws Exception {
		JMSConnectionCustomObj jmsConnectionCustomObj=null;
		int batchCount = 0;
		if (icd != null) {
			logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId()
					+ " jobId: " + jobId.intValue());

			long startRow = 1;
			long endRow = PAGE_SIZE;
			long pageSizeToUse = PAGE_SIZE;

			TableColumnInfo tci = importConfigUpdatesTableMap.get(icd.getImportConfigDetailId());
			String tableName = tci.getTableName();
			String additionalWhereClause = "";
			Long damLinkParentRepoId = null;
			String damLinkRepoIdFname = "";
			String damLinkRepoNameFname = "";
			String damLinkParentRepoName = "";
			BlinkRelationship lr = isImportConfigExtendedRepo(icd, session);
			// Extended repositories use a tenth of the page size, so the default of 50 gives pages
			// of 5 rows.
			if (lr != null) {
				logger.log(Level.INFO,"setting PAGE_SIZE to: " + (PAGE_SIZE/10));
				pageSizeToUse = PAGE_SIZE/10;
				endRow = pageSizeToUse;
			}
			// The first page is read before anything else. A null or empty result skips all setup
			// and sends no batches.
			ArrayList<Long> itemList = getItemIdList(tableName, startRow, endRow, conn);

			// get table count
			int totalCount = getTableCount(tableName, " ", conn);
			historyVO.setTotalItems(new Long(totalCount));
			historyVO.setProcessingCount(new Long(0));
			historyVO.setMessageId(icd.getBmasterRepository().getName());

			// The history totals are committed in their own transaction, before any batch is sent.
			Transaction trx = session.beginTransaction();
			session.saveOrUpdate(historyVO);
			DataAccessHelper.commitHibernateTrx(trx);

			if (importOptions.getSavedSetId() != null) {
				savedSetFacade.addRepoToSavedSet(icd.getBmasterRepository(),
						importOptions.getSavedSetId(), bsession);
			}

			// last batch number used by this job
			long batchId = SyncInJobSetting.getInstance().getLastBatchNum(jobId);

			/*
			 * check abort before processing (abort might be set from previous batches)
			 */
			if (checkAbortStatus()) {
				logger.log(Level.FINE, "abort after updating history status");
				syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_ABORT_ATTEMPT);
				updateSyncInHistoryStatus(session);
				return 0;
			}

			if (itemList != null && itemList.size() > 0) {
				HashMap<Long, Boolean> createOnlyMap = SyncInJobSetting.getInstance()
						.getCreateOnlyMap(jobId);
				HashMap<Long, Boolean> updateOnlyMap = SyncInJobSetting.getInstance()
						.getUpdateOnlyMap(jobId);
				HashMap<Long, ICDNodeObj> icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(jobId);
				ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
				ArrayList<Long> lrIdList = iUtil.getParentLinkRelIdList(icd, session, true,
						bsession, jobId);
				HashMap<Long, HashMap<String, String>> lrJoinColFnamesMap = new HashMap<Long, HashMap<String, String>>();
				if (lrIdList != null && lrIdList.size() > 0) {
					Iterator<Long> iter = lrIdList.iterator();
					Long lrId;
					while (iter.hasNext()) {
						lrId = iter.next();
						// This relies on findIcdInOrderMap returning a node and on that node
						// mapping every link relationship id in lrIdList.
						Long parentIcdId = thisNode.getLinkRelParentIcdMap().get(lrId);
						Long parentRepoId = findParentRepoId(icdOrderMap, parentIcdId);

						BlinkRelationship thisLr = isDAMLinkRepo(icd, session);
						// The DAM filter fields are overwritten on each pass of the loop, so the
						// last DAM-linked relationship's parent repo wins. The where clause limits
						// rows to that parent repo id.
						if (thisLr != null) {
							PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
							if (damInfo != null) {
								additionalWhereClause = " and " + damInfo.getDamLinkAttrFNameRepoId()
										+ "=" + parentRepoId.longValue();
								damLinkParentRepoId = parentRepoId;
								damLinkRepoIdFname = damInfo.getDamLinkAttrFNameRepoId();
								damLinkRepoNameFname = damInfo.getDamLinkAttrFNameRepoName();
								damLinkParentRepoName =
										thisNode.getParentRepoNameMap().get(lrId);
							}
						}
						HashMap<String, String> LRJoinColFnames = iUtil
								.setupLRJoinColFnamesMap(thisNode, parentRepoId);
						lrJoinColFnamesMap.put(lrId, LRJoinColFnames);
					}
				}
				HashMap<Long, String> pviMap = initXmlPviStmtMap(icd, icdOrderMap, session,
						bsession, jobId, tableName);

				Bview viewVO = null;

				int totalItems = getImportTotalCount(conn, tableName);
				

				boolean canDelete = false;
				boolean canUpdate = true;
				boolean canInsert = true;

				boolean isSqlServer = DataAccessHelper.isSQLServer;

				HashMap<Long, String> localPriKeyNames = new HashMap<>();

				HashMap<Long, String> itemStateCols = new HashMap<Long, String>();
				boolean firstTimeSync = false;
				String parentRepoName = getParentRepoName(icd);

				BmasterRepository repo = icd.getBmasterRepository();
				// Create-only turns off updates and update-only turns off inserts. Setting both
				// allows neither.
				boolean createOnly = getRepoPermission(createOnlyMap, repo.getRepositoryId());
				boolean updateOnly = getRepoPermission(updateOnlyMap, repo.getRepositoryId());

				if (createOnly) {
					canUpdate = false;
				}
				if (updateOnly) {
					canInsert = false;
				}

				HashMap<Long, ArrayList<BviewColumn>> linkedViewCols = null;

				/*
				 * need default map to pass to syncIn jobs (even when empty)
				 */
				HashMap<String, String> attrDefaultOverrideMap = new HashMap<String, String>();
				Bsession thisJobUserSession = getJobUserSession(bsession, syncInHistoryVO.getBjob());
				HashMap<String, String> attrDefaultMap =
						initializeAttrDefaultValues(repo.getRepositoryId(),
						                            attrDefaultOverrideMap, historyVO.getBjob().getJobId(),
						                            conn, thisJobUserSession);

				ArrayList<String> nonPriKeyNames = new ArrayList<>();
				boolean useAlternateKeys = false;

				boolean mustAddTaxNodeCol = false;
				HashMap<Long, String> configDefaultValuesMap = new HashMap<Long, String>();

				// Fills localPriKeyNames, nonPriKeyNames, itemStateCols and configDefaultValuesMap
				// in place. The return value says whether alternate keys are used.
				useAlternateKeys =
						syncInConfigGetAllNames(icd, localPriKeyNames, nonPriKeyNames, itemStateCols,
						                        configDefaultValuesMap, ic, icdOrderMap, session, syncSession,
						                        importOptions.getXmlLanguageList());

				List<BruleMapping> preSaveRuleList = RuleFacade.getInstance()
						.getPreSaveRuleMappingListByRepoId(repo.getMasterRepositoryId(),
						                                                bsession);
				// Subordinate saved sets are only made below the top import order. importOptions
				// is changed in place, so every later user of this object sees the new saved set
				// id and name.
				if ((!importOptions.getIsSavedSetOnly()) && (importOptions.getSavedSetId() != null) && (icd.getImportOrderNum().intValue() > 0)) {
					/*
					 * create the subordinate saved sets
					 */
					BsavedSet thisLevelSavedSet =
							syncImportConfigCreateSavedSet(importOptions.getSavedSetId(),
							                               repo, syncSession);
					if (thisLevelSavedSet != null) {
						importOptions.setSavedSetId(thisLevelSavedSet.getSavedSetId());
						importOptions.setSavedSetName(thisLevelSavedSet.getName());
					}
				}
				// The temporary set is unshared (sharedInd 0) and owned by the sync session's
				// user.
				if (importOptions.getIsSavedSetOnly()) {
					/*
					 * create a top level temp saved set to use for processing
					 */
					BsavedSet thisLevelSavedSet = new BsavedSet();
					thisLevelSavedSet.setBmasterRepository(repo);
					thisLevelSavedSet.setBuser(syncSession.getBuser());
					thisLevelSavedSet.setSharedInd(new Long(0));
					thisLevelSavedSet.setName(importOptions.getSavedSetName());
					thisLevelSavedSet =
							SavedSetFacade.getNewInstance().
									storeSavedSet(thisLevelSavedSet, syncSession);
					if (thisLevelSavedSet != null) {
						importOptions.setTempSavedSetId(thisLevelSavedSet.getSavedSetId());
						importOptions.setTempSavedSetName(thisLevelSavedSet.getName());
					}
				}

				// The keep-values option is passed on as the string "1" or "0".
				String keepValuesSyncIn = "0";
				if (importOptions.getKeepRepoValuesIfNull()) {
					keepValuesSyncIn = "1";
				}

				/*
				 * Store sync properties and data in job instance
				 */
				logger.log(Level.INFO, "Store syncIn job settings");
				// Every job setting is registered under the job id before the first batch message
				// is sent.
				SyncInJobSetting.getInstance().setSyncInJobSetting(
						historyVO.getBjob().getJobId(), historyVO, logFileWriter,
						tableName, localPriKeyNames, nonPriKeyNames, canDelete,
						canUpdate, icd.getBmasterRepository(), viewVO,
						syncOptionInds,
						canInsert, firstTimeSync, isSqlServer, useAlternateKeys,
						linkedViewCols, importOptions, taxNodeValue, mustAddTaxNodeCol,
						attrDefaultMap, ic.getImportConfigId(), importConfigUpdatesTableMap,
						icd.getImportConfigDetailId(), ic, attrNamesMap, null, null, "0",
						keepValuesSyncIn, autoGenColNameMap, parentRepoName, joinColAutoSeqMap,
						itemStateCols, configDefaultValuesMap);
				// The column position mapping from the table column info takes precedence over the
				// one in the import options.
				if (tci.getColumnNamePositionMap() != null) {
					SyncInJobSetting.getInstance()
							.setColPositionToFNameMap(jobId, tci.getColumnPositionNameMap());
				} else {
					SyncInJobSetting.getInstance()
							.setColPositionToFNameMap(jobId, importOptions.getColPositionToFNameMap());
				}
				SyncInJobSetting.getInstance().setErrorFileWriter(
						jobId, importOptions.getErrorFileWriter());
				SyncInJobSetting.getInstance().setAttrDefaultOverrideMap(
						jobId, attrDefaultOverrideMap);
				SyncInJobSetting.getInstance().setPreSaveRuleList(
						jobId, preSaveRuleList);
				SyncInJobSetting.getInstance().setPviStmtMap(jobId, pviMap);
				SyncInJobSetting.getInstance().setThisNode(jobId, thisNode);
				SyncInJobSetting.getInstance().setLrIdList(jobId, lrIdList);
				SyncInJobSetting.getInstance()
						.setLRJoinColFnamesMap(jobId, lrJoinColFnamesMap);
				SyncInJobSetting.getInstance()
						.setAdditionalWhereClause(jobId, additionalWhereClause);
				SyncInJobSetting.getInstance()
						.setDamLinkParentRepoId(jobId, damLinkParentRepoId);
				SyncInJobSetting.getInstance().setDamLinkRepoIdFname(jobId, damLinkRepoIdFname);
				SyncInJobSetting.getInstance().setDamLinkParentRepoName(jobId, damLinkParentRepoName);
				SyncInJobSetting.getInstance().setDamLinkRepoNameFname(jobId, damLinkRepoNameFname);

				/*
				 * setup change check for specified repo names
				 */
				doCheckForChangedDataSettings(importOptions,
						icd.getBmasterRepository().getName(), jobId);

				/*
				 * save the multiLanguageSelection value to check for locale change during
				 * sync in.
				 */
				if (importOptions.getSyncToLanguage() != null && importOptions.getSyncToLanguage().
						trim().length() > 0) {
					String ext = importOptions.getSyncToLanguage();
					SyncInJobSetting.getInstance().setMultiLanguageSelection(
							syncInHistoryVO.getBjob().getJobId(), ext);
					Blanguage lang = adminFacade.getLanguageByExtension(ext, bsession);
					if ((lang != null) && (lang.getDefaultInd() != null) && (lang.getDefaultInd().
							intValue() == 1)) {
						SyncInJobSetting.getInstance().setIsDefaultLanguage(
								syncInHistoryVO.getBjob().getJobId(), true);
					}
				}
				
				String extendedParentRepoName = extendedParentRepoName(historyVO.getBjob().getJobId());
				if (extendedParentRepoName != null)
				{
					SyncInJobSetting.getInstance().setExtendedParentRepoName(jobId, extendedParentRepoName);
				}
				/*
				 * setup owner edit permission check
				 */
				MasterRepositoryObject masterRepoObj = repositoryFacade
						.getMasterRepository(repo.getMasterRepositoryId(),
						                                  syncSession);
				Bsession userSession = getUserSession(syncSession);
				// The owner code set and group maps are only stored when the owner edit check
				// applies and the repository has an owner attribute.
				if (repositoryItemFacade.needCheckOwnerEditPermision(
						masterRepoObj, userSession)
						&& masterRepoObj.getOwnerFmtAttr() != null) {
					OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = ProfileFacade.getInstance()
							.getCodeSetDetailMap(masterRepoObj.getOwnerFmtAttr()
							                                                .getBcodeSet()
							                                                .getCodeSetId(),
							                                  false,
							                                  userSession);
					HashMap<String, Long> curUserGroupNameToIdMap = retrieveCurUserGroupNameToIdMap(
							userSession);
					SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(jobId,
					                                                         ownerFmtAttrCodeSetMap);
					SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(jobId,
					                                                          curUserGroupNameToIdMap);
				}
				/*
				 * check if current user is a system user. If not, lookup
				 * the security map
				 */
				HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
				// For system users the security map stays null, and null is what gets stored.
				if (!DataAccessHelper.isSystemUser(userSession.getBuser())) {
					SecurityFacade securityFacade = SecurityFacade.getNewInstance();
					attrSecurityMap = securityFacade.getAttrSecurityMap(
							repo.getMasterRepositoryId(), 0, userSession);
				}
				SyncInJobSetting.getInstance().setAttrSecurityMap(jobId, attrSecurityMap);
				MasterDetailObject mdo = repositoryFacade.getMasterDetail(
						repo.getMasterRepositoryId(), syncSession);
				handleDynamicAttrCache(mdo, priKeyNames, nonPriKeyList, userSession);

				HashMap<String, Long> overrideOptionsMap =
						syncImportConfigGetOverrideOptionsMap(icd);
				// Override options are stored only when at least one exists.
				if (overrideOptionsMap != null && overrideOptionsMap.size() > 0) {
					SyncInJobSetting.getInstance().setImportConfigOverrideOptionsMap(
							jobId, overrideOptionsMap);
				}

				logger.log(Level.FINE, "Start loop through batches");

				// Create one JMSConnection shared by all batch messages
				jmsConnectionCustomObj=JMSClientHelper.getInstance().getNewJMSConnectionCustomObj();
				// process batch(es) for this detail
				while (itemList != null && startRow <= totalItems) {
					logger.log(Level.FINE, "loop startRow" + startRow);
					// sync batch
					batchId = batchId + 1;
					batchCount++;
					logger.log(Level.FINE, "Send notification of batchid=" + batchId);
					JobsFacade.getNewInstance()
							.sendBatchMessage(historyVO.getBjob().getJobId(),
									1, new Long(batchId), itemList,
										syncSession, jmsConnectionCustomObj);

					// flush log
					flushLog();

					// check abort
					if (checkAbortStatus()) {
						SyncInJobSetting.getInstance().abort(historyVO.getBjob().getJobId());
						logger.log(Level.INFO, "aborted");
						try {
							JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
						}
						catch(Exception ex) {
							// Do nothing!
						}
						return 0;
					}

					// get new data
					startRow = endRow + 1;
					endRow = endRow + pageSizeToUse;

					logger.log(Level.FINE,
							"Processed " + batchId + " batches with " + startRow + " items out of "
									+ totalItems + " items");

					logger.log(Level.FINE,
							"Query data from startRow = " + startRow + " to endRow = " + endRow);
					itemList = getItemIdList(tableName, startRow, endRow, conn);
				}
				
				// Always close a JMSConnection when the jms message was run.
				if( jmsConnectionCustomObj!=null ) {
					try {
						JMSClientHelper.getInstance().closeNewJMSConnectionCustomObj(jmsConnectionCustomObj);
					}
					catch(Exception ex) {
						// Do nothing!
					}
				}


				// Store the last batch variable to use in next sync detail
				SyncInJobSetting.getInstance().setLastBatchNum(jobId, new Long(batchId).intValue());
				flushLog();
			}
		}
		return batchCount;
	}

	/**
	 * Marks the job for changed-data checking when this repo name appears in the comma-separated
	 * server property. The match ignores case, but tokens are not trimmed, so a name written with
	 * a space after a comma does not match. If the name is not found, nothing is set.
	 */
	private void doCheckForChangedDataSettings(ImportOptionsObj importOptions,
			String thisRepoName, Long jobId) throws Exception {
		/*
		 * setup change check for specified repo names
		 */
		BserverProperty prop = adminFacade.getServerProperty(
				"setup.import.checkForChangedDataRepoList", bsession);
		if (prop != null) {
			String propValue = prop.getPropertyValue();
			if (propValue != null && propValue.length() > 0) {
				boolean found = false;
				StringTokenizer st =
						new StringTokenizer(propValue, ",", false);
				String token = null;
				while (!found && st.hasMoreTokens()) {
					token = st.nextToken();
					if (token.equalsIgnoreCase(thisRepoName)) {
						found = true;
					}
				}
				if (found) {
					SyncInJobSetting.getInstance().setCheckForChangedDataRepoInList(
							jobId, found);
				}
			}
		}
	}

	/**
	 * Returns the link relationship of the first config link in the collection's iteration order,
	 * or null when the detail has no links.
	 */
	private static BlinkRelationship getLinkRelFromICD(
			BimportConfigDetail icd, Session session,
			Bsession bsession) throws Exception {
		BlinkRelationship retVal = null;
		logger.log(Level.INFO,
				"Enter - importConfigId " + icd.getImportConfigDetailId());

		if (icd.getBimportConfigLinks() == null
				|| icd.getBimportConfigLinks().size() <= 0) {
		} else {
			Iterator<BimportConfigLink> iter = icd.getBimportConfigLinks().iterator();
			BimportConfigLink icl = iter.next();
			retVal = icl.getBlinkRelationship();
		}// end else
		logger.log(Level.INFO,
				"Exit - importConfigId " + icd.getImportConfigDetailId());
		return retVal;
	}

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

    /**
     * Executes this import configuration 
     *
     * @return true if batch was started, false otherwise
     * @throws Exception if the import configuration fails
     */
    public boolean syncImportConfig(BjobHistory syncInHistoryVO1, Bjob job, OrderedHashMap<String, String> attrNamesMap,
                                    BimportConfig importConfig, PrintWriter logFileWriter1, PrintWriter errorFileWriter,
                                    ImportOptionsObj importOptions, Date effectiveDate, String taxNodeValue,
                                    Bsession bsession1, Session session, String fullLogFileName) throws Exception {
        ResultSet rs = null;
        long jobStartTime = System.currentTimeMillis();
        boolean batchStarted = false;
        Connection conn = null;
        PreparedStatement st = null;
        CustomDbConnection customConnection = null;

        logger.log(Level.INFO, "Enter - importConfigId " + importConfig.getImportConfigId() + " jobId: "+job.getJobId().intValue());
        try {
            this.syncInHistoryVO = syncInHistoryVO1;
            this.logFileWriter = this.createLogWriter(fullLogFileName, true);

            HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = null;
            HashMap<Long, ICDNodeObj> icdOrderMap = null;
            HashMap<Long, String> autoGenColNameMap = null;
            BimportConfigDetail icd = null;
            HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();

            customConnection = new CustomDbConnection();
            conn = customConnection.getConnection();

            icdOrderMap = SyncInJobSetting.getInstance().getIcdOrderMap(job.getJobId());
            importConfigUpdatesTableMap = SyncInJobSetting.getInstance().getImportConfigUpdatesTableMap(job.getJobId());
            autoGenColNameMap = SyncInJobSetting.getInstance().getAutoGenColNameMap(job.getJobId());
            SyncInJobSetting.getInstance().setLogFileWriter(job.getJobId(), this.logFileWriter);

            joinColAutoSeqMap = getJoinColToAutoSeqMap(importConfig, autoGenColNameMap, icdOrderMap, bsession1);
            // In saved-set-only mode this is the first detail that has mapped columns, not
            // position 1 of the order map, so icd can be null when no detail has any columns.
            icd = getFirstImportConfigDetailToProcess(importOptions, importConfig, icdOrderMap);

            // If the owner edit permission has to be checked and the repository
            // has an owner format attribute, store the owner code set mapping
            // and the current user's group mapping in the Sync In job setting map.
            Bsession userSession = this.getUserSession(bsession);
            MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
            if (repositoryItemFacade.needCheckOwnerEditPermision(mro, userSession) && mro.getOwnerFmtAttr() != null) {
                OrderedHashMap<String, BcodeSetDetail> ownerFmtAttrCodeSetMap = ProfileFacade
                    .getInstance().getCodeSetDetailMap(mro.getOwnerFmtAttr().getBcodeSet().getCodeSetId(), false, userSession);
                HashMap<String, Long> curUserGroupNameToIdMap = this.retrieveCurUserGroupNameToIdMap(userSession);
                SyncInJobSetting.getInstance().setOwnerFmtAttrCodeSetMap(syncInHistoryVO.getBjob().getJobId(), ownerFmtAttrCodeSetMap);
                SyncInJobSetting.getInstance().setCurUserGroupNameToIdMap(syncInHistoryVO.getBjob().getJobId(), curUserGroupNameToIdMap);
            }

            // For users other than the system user, get the attribute security mapping
            // and add it to Sync In job setting map.
            HashMap<Long, AttrSecurityObject> attrSecurityMap = null;
            if (!DataAccessHelper.isSystemUser(userSession.getBuser())) {
                SecurityFacade securityFacade = SecurityFacade.getNewInstance();
                attrSecurityMap = securityFacade.getAttrSecurityMap(mro.getMasterRepository().getRepositoryId(), 0, userSession);
            }
            // This runs for every user, so for the system user the job's attribute security entry
            // is set to null rather than left unchanged.
            SyncInJobSetting.getInstance().setAttrSecurityMap(syncInHistoryVO.getBjob().getJobId(), attrSecurityMap);

            if (this.isContentsReplacement(importConfig)) {
                // flag that we have to write out error.XML job add file to export
                importOptions.setShouldProduceExportOfErrors(true);
                // The job-add XML data for the error file is written before the snapshot check, so
                // it is already in place if that check aborts the job.
                this.syncImportConfigSetJobAddXmlData(job, importOptions.getErrorFileName(), conn);

                // If import a snapshot file that missing any attribute that
                // is defined in snapshot, this situation need to be handled to
                // prevent losing data.
                if (!this.verifyAllSnapshotAttrs(icd, bsession1)) {
                    // The ending line goes to the job log before the exception, because the throw
                    // skips the batch summary written further down.
                    this.writeLog(this.logFileWriter, "\n" + Calendar.getInstance().getTime() + ": Ending job.");
                    logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncIn.missing.snapshot.attr", bsession1));
                    Object[] vargs = {};
                    throw new CatalogException("catalog.syncIn", "catalog.syncIn.missing.snapshot.attr", vargs, bsession1);
                }

                TableColumnInfo tci = importConfigUpdatesTableMap.get(icd.getImportConfigDetailId());
                // Java strings are immutable, so both setup calls receive these empty values
                // whatever the callees do with them.
                String selectAttrs = "";
                String selectAsAttrs = "";

                this.syncImportConfigSetupNewSource(conn, selectAttrs, selectAsAttrs, importConfig, icd, bsession1, tci,
                                                    job, importOptions);
                this.syncImportConfigSetupOldSource(conn, selectAttrs, selectAsAttrs, importConfig, icd, bsession1);

                BformatAttr changeNotifyConfigCol = icd.getBformatAttr();
                if (changeNotifyConfigCol != null) {
                    SyncInJobSetting.getInstance().setImportConfigChangeNotifyCol(job.getJobId(), changeNotifyConfigCol);
                }

                // This runs after both sources exist. It compares the typed staging table (table
                // name plus "_TYPED") with the old contents view on the primary key columns.
                this.syncImportConfigRemoveExtraneousRows(conn, tci.getTableName() + "_TYPED",
                                                          icd.getOldContentsViewName(), tci.getPriKeyNames(), icd,
                                                          job.getJobId());
            }


            int batchCount  = syncImportConfigDetail(importConfig, icd, job.getJobId(), importConfigUpdatesTableMap,
                                                     importOptions, effectiveDate, taxNodeValue, syncInHistoryVO1,
                                                     attrNamesMap, autoGenColNameMap, joinColAutoSeqMap, conn, session,
                                                     bsession1);
            // A zero or negative count means no batch will run, so the error export and cleanup
            // happen here instead.
            if (batchCount>0) {
                batchStarted = true;
            }else {
                //no batch was started, so generate the error file
                this.createErrorExport(importOptions, job, errorFileWriter, conn, session);
                //clear the temporary saved set created for the sync in
                if (importOptions.getSavedSetId() != null && importOptions.getSavedSetName() != null 
                    && importOptions.getSavedSetName().startsWith("TEMP_SAVED_SET_FOR_SYNCIN_"))
                    savedSetFacade.deleteSavedSet(importOptions.getSavedSetId(), bsession1);
                // Import configs of type 1 or 199 are removed together with their tables when
                // nothing was batched. Other types keep them.
                if(importConfig.getTypeCode()!=null && (importConfig.getTypeCode().intValue()==1 || importConfig.getTypeCode().intValue()==199)){
                    //delete the import config and drop its tables
                    icFacade.deleteImportConfig(importConfig.getImportConfigId(), bsession1);
                    dropImportConfigTables(job.getJobId(),conn,this.bsession);
                }
            }
        // The arguments are the current time, the batch count and the elapsed milliseconds. For
        // example, a start at 1000 and a finish at 4500 gives "3500".
        writeLog(MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession1), Calendar
                                             .getInstance().getTime(), String.valueOf(batchCount), String
                                             .valueOf(System.currentTimeMillis() - jobStartTime)));

            flushLog();

            logger.log(Level.INFO, "Exit - importConfigId " + importConfig.getImportConfigId() + " jobId: "+job.getJobId().intValue());

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception: " + importConfig.getImportConfigId() + " jobId: "+job.getJobId().intValue() + " msg: " + e.getMessage());
            // re-throw the exception
            throw e;
        } finally {
            // Close failures are swallowed so they cannot replace an exception already propagating
            // from the try block.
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
            try {
                if (customConnection != null) {
                    customConnection.closeIfLocal();
                }
            } catch (Exception e) {
            }
        }
        return batchStarted;
    }

    /**
     * Only an indicator of exactly 1 means contents replacement. A null config or null indicator
     * counts as a normal import.
     */
    private boolean isContentsReplacement(BimportConfig ic) {
        boolean retVal = false;
        if (ic != null && ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd().intValue() == 1) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Returns the detail where processing starts. Normally this is order position 1, and the order
     * map keys start at 1. In saved-set-only mode it is the first detail in the config's own
     * iteration order that has at least one column, or null if none has.
     */
    private static BimportConfigDetail getFirstImportConfigDetailToProcess(ImportOptionsObj importOptions, BimportConfig importConfig, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
        BimportConfigDetail icd=null;
        ICDNodeObj nodeObj = null;
        if(!importOptions.getIsSavedSetOnly()) {    
            nodeObj=icdOrderMap.get(new Long(1));
            icd = nodeObj.icd;
                }
        else {
            boolean found = false; 
            Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
            BimportConfigDetail thisIcd;
            while(iter.hasNext() && !found){
                thisIcd=iter.next();
                if(thisIcd.getBimportConfigColumns()!=null && thisIcd.getBimportConfigColumns().size()>0){
                    found=true;
                    icd = thisIcd; 
                }
            }


        }
        return icd;
    }

    /**
     * Returns the detail at the order position after icdId's position, or null if icdId is last or
     * either argument is null. If icdId is not in the map, foundNum stays 0 and the entry at
     * position 1 is returned.
     */
    private static BimportConfigDetail getNextImportConfigDetailToProcess(Long icdId, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
        BimportConfigDetail retVal=null;
        if(icdId!=null && icdOrderMap!=null){
            ICDNodeObj nodeObj = null;
            boolean found=false;
            Long num;
            int foundNum=0;
            Iterator<Long> iter = icdOrderMap.keySet().iterator();
            while(iter.hasNext() && !found){
                num =iter.next();
                ICDNodeObj aNode = icdOrderMap.get(num);
                // The ids are compared as int values, so they must fit in an int to match.
                if(aNode.icd.getImportConfigDetailId().intValue()==icdId.intValue()){
                    found=true;
                    foundNum = num.intValue();
                }
            }
            nodeObj=icdOrderMap.get(new Long(foundNum+1));
            if (nodeObj!=null) {
                retVal = nodeObj.icd;
            }
        }
        return retVal;
    }

    /**
     * Linear search of the config's details by id. Returns null when importConfig is null or no
     * detail has that id.
     */
    private static BimportConfigDetail syncInConfigGetSpecifiedDetail(BimportConfig importConfig, Long icDetailId) throws Exception {
        BimportConfigDetail icd = null;
        logger.log(Level.INFO, "Enter  ");
        boolean done=false;
        if(importConfig!=null){
            logger.log(Level.INFO, "importConfigId "+importConfig.getImportConfigId());
            Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
            BimportConfigDetail detail;
            while(iter.hasNext() && !done){
                detail=iter.next();
                if(detail.getImportConfigDetailId().intValue()==icDetailId.intValue()){
                    icd= detail;
                    done=true;
                }
            }
        }
        logger.log(Level.INFO, "Exit");
        return icd;
    }

    /**
     * The map holds at most one entry, keyed by the repository id. Its value is null when the
     * repository has no sequence format attribute.
     */
    private static HashMap<Long, String> getAutoGenColNameMap(MasterRepositoryObject mro, Bsession bsession) throws Exception {
         HashMap<Long, String> colNameMap = new HashMap<Long, String>();
        logger.log(Level.INFO, "Enter Mro");

        if (mro != null) {
             Long repoId = mro.getMasterRepository().getRepositoryId();
             colNameMap.put(repoId, getAutoGenColName(repoId, bsession));
         }
        logger.log(Level.INFO, "Exit - Mro ");
        return colNameMap;
     }                                 

     private static HashMap<Long, HashMap<Long, ArrayList<String>>> getJoinColToAutoSeqMap(BimportConfig ic,HashMap<Long, String> autoGenColNameMap,
                                                                         HashMap<Long, ICDNodeObj> icdOrderMap,Bsession bsession) throws Exception {
         HashMap<Long, HashMap<Long, ArrayList<String>>> retMap = new HashMap<Long, HashMap<Long, ArrayList<String>>>();
         logger.log(Level.INFO, "Enter - importConfigId " + ic.getImportConfigId());

         if (ic != null && ic.getBimportConfigDetails() != null) {
             Iterator<BimportConfigDetail> iter = ic.getBimportConfigDetails().iterator();
             BimportConfigDetail icd;
             while (iter.hasNext()) {
                 icd = iter.next();
                 ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
                 ArrayList<Long> linkRelIdList = thisNode.getIAmParentinLRList();
                 // Details that are not a parent in any link relationship get no entry. A parent
                 // whose relationships match nothing still gets an empty inner map.
                 if (linkRelIdList != null) {
                     HashMap<Long, ArrayList<String>> thisMap = new HashMap<Long, ArrayList<String>>();
                     Iterator<Long> lrIter = linkRelIdList.iterator();
                     while (lrIter.hasNext()) {
                         Long lrId = lrIter.next();
                         BlinkRelationship lr = repositoryLinkFacade.getLinkRelationship(lrId, bsession);
                         Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
                         String parentAutoCol = autoGenColNameMap.get(parentRepoId);
                         if (parentAutoCol != null) {
                             List<BlinkJoinCondition> joinList = repositoryLinkFacade.getLinkJoinConditionList(lr.getLinkRelationshipId(), true, bsession);
                             if (joinList != null) {
                                 boolean found = false;
                                 Iterator<BlinkJoinCondition> joinIter = joinList.iterator();
                                 while (joinIter.hasNext() && !found) {
                                     BlinkJoinCondition ljc = joinIter.next();
                                     if (ljc.getBformatAttrByParentFormatAttrId() != null &&
                                         ljc.getBformatAttrByChildFormatAttrId() != null) {
                                         // Column names follow the "F_" plus format attribute id
                                         // pattern used for the repository tables, and the match
                                         // ignores case.
                                         String parentColName = "F_" + ljc.getBformatAttrByParentFormatAttrId().getFormatAttrId().intValue();
                                         if (parentColName.equalsIgnoreCase(parentAutoCol)) {
                                             found = true;
                                             String childColName =
                                                 "F_" + ljc.getBformatAttrByChildFormatAttrId().getFormatAttrId().intValue();
                                             ArrayList<String> colList =
                                                 thisMap.get(lr.getBmasterRepository().getMasterRepositoryId());
                                             // Several relationships can share one parent
                                             // repository, so their child columns are collected in
                                             // one list.
                                             if (colList == null) {
                                                 colList = new ArrayList<String>();
                                             }
                                             colList.add(childColName);
                                             thisMap.put(lr.getBmasterRepository().getMasterRepositoryId(), colList);
                                         }
                                     }
                                 }
                             }
                         }
                     }
                     retMap.put(icd.getImportConfigDetailId(), thisMap);
                 }
             }
         }
         logger.log(Level.INFO, "Exit - importConfigId " + ic.getImportConfigId());

         return retMap;

     }

      /**
     * Finds the column of the format attribute that holds the automatically
     * generated sequence of a master repository.
     *
     * @param repoId repository identifier
     *
     * @return name of the auto generated Bformat column, or null if there is none
     * @throws Exception if there is error in retrieving info
     */
     private static String getAutoGenColName(Long repoId, Bsession bsession) throws Exception{
         String colName=null;
         logger.log(Level.INFO, "Enter - repoId "+repoId);

         if(repoId!=null){
             MasterRepositoryObject mro = DataCacheManager.getMasterRepositoryObject(bsession.getBuser().getUserId(), repoId, bsession);
             BformatAttr autoGenBfa = mro.getSequenceFmtAttr();
             if(autoGenBfa!=null){
                 colName="F_"+autoGenBfa.getFormatAttrId().longValue();
             }
         }
         logger.log(Level.INFO, "Exit - repoId "+repoId);
         return colName;

     }   

    /**
     * this method will determine if an import config detail is set for using an
     * alternate pkey
     */
    private static boolean determineIfAlternatePkey(BimportConfigDetail icd)
        throws Exception {
        logger.log(Level.INFO, "Enter - importConfigDetailId "+icd.getImportConfigDetailId());
        boolean found = false;
        if (icd != null && icd.getBimportConfigColumns() != null) {
            Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator();
            BimportConfigColumn col;
            while (iter.hasNext() && !found) {
                col = iter.next();
                if (col.getAlternatePkeyInd() != null &&
                    col.getAlternatePkeyInd().intValue() == 1) {
                    found = true;
                }
            }
        }
        logger.log(Level.INFO, "Exit - importConfigDetailId "+icd.getImportConfigDetailId());
        return found;
    }

    /**
     * Returns "_" plus the language extension for a non-default language, for example "fr" gives
     * "_fr". A null, empty or default language gives an empty string, so the base column name is
     * unchanged.
     */
    private String addLangExt(BimportConfigColumn icc) {
        String retVal="";
        if(icc.getLanguageExt()!=null && icc.getLanguageExt().length()>0 && !EPIMUtility.isDefaultLang(icc.getLanguageExt())){
            retVal="_"+icc.getLanguageExt();
        }
        return retVal;
    }

	/**
	 * Collects the column names for one import config detail, each written as "F_" plus the format
	 * attr id. priKeyNames is keyed by key sequence number, so a later entry with the same number
	 * replaces an earlier one. The sources are applied in order: repository mappings (extended
	 * repo only), mapped columns, join columns, defaulted repository keys, and then the
	 * change-notify attr. Returns whether alternate primary keys were used.
	 */
	private boolean syncInConfigGetAllNames(BimportConfigDetail icd, HashMap<Long, String> priKeyNames, ArrayList<String> nonPriKeyNames,
			HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap, BimportConfig ic,
			HashMap<Long, ICDNodeObj> icdOrderMap, Session session, Bsession bsession,
			ArrayList<String> xmlLanguageList) throws Exception {

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());
		boolean useAlternatePkeys = determineIfAlternatePkey(icd);

		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(icd.getBmasterRepository().getMasterRepositoryId(), bsession);
		List<BrepositoryFmtAttrMapping> rfamList = mro.getRepositoryFmtAttrMappingList();

		BlinkRelationship lr = iUtil.isImportConfigDetailExtendedRepo(icd, session, this.bsession);

		// first of all, populate the priKeyNames hashmap with the list of
		// primary keys that need to be set, if this is an extended repo
		if (!useAlternatePkeys && lr != null) {

			if (rfamList != null && rfamList.size() > 0) {
				for (Iterator<BrepositoryFmtAttrMapping> iter = rfamList.iterator(); iter.hasNext();) {
					BrepositoryFmtAttrMapping rfam = iter.next();
					BformatAttr bfa = rfam.getBformatAttr();
					// For an extended repo the keys come from the repository mappings, not from
					// the columns. An attr with a null special function indicator is skipped, as
					// is one whose indicator is 13, 3 or 2.
					if (bfa.getPkeySeqNum() != null && bfa.getPkeySeqNum().intValue() >= 1 && bfa.getSpecialFunctionInd() != null
							&& bfa.getSpecialFunctionInd().intValue() != 13L
							&& bfa.getSpecialFunctionInd().intValue() != 3L
							&& bfa.getSpecialFunctionInd().intValue() != 2L) {
						priKeyNames.put(bfa.getPkeySeqNum(), "F_" + bfa.getFormatAttrId());
					}
				}
			}
		}

		if (icd != null) {
			if (icd.getBimportConfigColumns() != null) {

				BmasterRepository mr = icd.getBmasterRepository();

				logger.log(Level.INFO, "doing columns for repository " + mr.getName() + " ...");

				for (Iterator<BimportConfigColumn> iter = icd.getBimportConfigColumns().iterator(); iter.hasNext();) {
					BimportConfigColumn col = iter.next();
					BformatAttr fa = col.getBformatAttr();
					if (fa != null) {
						// Only a non-extended repo takes its keys from the columns. With alternate
						// keys, the column's alternate pkey indicator is used as the slot number
						// instead of the attr's sequence number.
						if (!useAlternatePkeys && lr == null && fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0) {
							priKeyNames.put(fa.getPkeySeqNum(), "F_" + fa.getFormatAttrId());
							logger.log(Level.INFO, "   PrimaryKey: " + fa.getPkeySeqNum() + " is: " + fa.getName());
						} else if (useAlternatePkeys && col.getAlternatePkeyInd() != null && col.getAlternatePkeyInd().intValue() > 0) {
							priKeyNames.put(col.getAlternatePkeyInd(), "F_" + fa.getFormatAttrId());
							logger.log(Level.INFO, "   AlternatePrimaryKey: " + col.getAlternatePkeyInd() + " is: " + fa.getName());
						} else {
							// In an extended repo, non-key columns are not gathered at all.
							if (lr == null) {
								// it isn't a pkey, so gather it as a non-pkey
								// (plus one entry per language for multi-language attributes)
								String origNpkName = "F_" + fa.getFormatAttrId() + addLangExt(col);
								String npkName = origNpkName;
								nonPriKeyNames.add(npkName);
								// For example, attr 42 with languages en and fr adds three names:
								// F_42 plus the addLangExt suffix, then the same name with _en,
								// then with _fr.
								if (fa.getMultiLangSupportInd() != null
										&& fa.getMultiLangSupportInd().intValue() == 1
										&& xmlLanguageList != null && xmlLanguageList.size() > 0) {
									for (Iterator<String> langIter = xmlLanguageList.iterator(); langIter.hasNext();) {
										String ext = langIter.next();
										npkName = origNpkName + "_" + ext;
										nonPriKeyNames.add(npkName);
									}
								}

								logger.log(Level.INFO, "   NonPrimaryKey: " + fa.getName());
							}
						}

						if (col.getDefaultValue() != null && col.getDefaultValue().trim().length() > 0) {
							configDefaultValuesMap.put(fa.getFormatAttrId(), col.getDefaultValue());
						}
					} else {
						// A column without a format attr is an item state column. Its default
						// value, which may be null, is stored under the item state column id.
						Long itemStateColId = col.getItemStateColumnId();
						itemStateCols.put(itemStateColId, col.getDefaultValue());
					}
				}
			}

			// now, check if there are any join rules on this ImportConfigDetail.
			// if so, the join columns are handled as primary keys when no
			// primary key has been mapped yet, otherwise as non-primary keys
			// ***
			int numMappedPriKeys = priKeyNames.size();
			ICDNodeObj thisNode = findIcdInOrderMap(icd, icdOrderMap);
			// findIcdInOrderMap returns null when icd is not in icdOrderMap, so the map must
			// contain this detail.
			if (thisNode.getJoinColsMap() != null && thisNode.getJoinColsMap().size() > 0) {
				for (Iterator<Long> joinColIter = thisNode.getJoinColsMap().keySet().iterator(); joinColIter.hasNext();) {
					Long parentRepoId = joinColIter.next();
					// The ids are compared as int values rather than as Long objects.
					if (parentRepoId.intValue() != icd.getBmasterRepository().getMasterRepositoryId().intValue()) {
						// don't want to try to put the join cols in this 
						// array if it is from THIS repository (it is a
						// recursive join)
						// ***
						ArrayList<ICDNodeJoinCol> joinColList = thisNode.getJoinColsMap().get(parentRepoId);
						if (joinColList != null) {
							for (Iterator<ICDNodeJoinCol> jcIter = joinColList.iterator(); jcIter.hasNext();) {
								ICDNodeJoinCol njc = jcIter.next();
								Long formatAttrId = EPIMUtility.getFormatAttrIdFromFName(njc.getChildJoinColFname());
								if (formatAttrId != null) {
									BformatAttr joinAttr = fmtAttrManager.getFormatAttrObj(formatAttrId);
									if (numMappedPriKeys == 0 && joinAttr.getPkeySeqNum() != null
											&& joinAttr.getPkeySeqNum().intValue() > 0) {
										priKeyNames.put(joinAttr.getPkeySeqNum(), njc.getChildJoinColFname());
										logger.log(Level.INFO, "   PrimaryKey: " + joinAttr.getPkeySeqNum() + " is: " + joinAttr.getName());
									} else {
										// add the join col as a non-pkey (a field that needs
										// to be merged by the logic in syncInConfigProcessRow())
										nonPriKeyNames.add(njc.getChildJoinColFname());
										logger.log(Level.INFO, "   NonPrimaryKey: " + joinAttr.getName());
									}
								}
							}
						}
					}

				}
			}
			// ***
			// end check for join cols
		}

		// now, check if there are any primary key format attributes on this
		// ImportConfigDetail's repository that have been explicitly
		// DEFAULTED via the repository fmt attr mapping default value;
		// if so, add them as primary keys when not already present
		if (icd != null && icd.getBimportConfigColumns() != null && rfamList != null) {
			for (Iterator<BrepositoryFmtAttrMapping> rfamIter = rfamList.iterator(); rfamIter.hasNext();) {
				BrepositoryFmtAttrMapping rfam = rfamIter.next();
				BformatAttr fa = rfam.getBformatAttr();
				if (fa.getPkeySeqNum() != null && fa.getPkeySeqNum().intValue() > 0 && rfam.getAttrDefault() != null
						&& rfam.getAttrDefault().trim().length() > 0) {
					boolean found = false;
					// The match is by sequence number value. A slot already filled by a column or
					// a join column keeps its name, so a defaulted key only fills an empty slot.
					for (Iterator<Long> priKeyIter = priKeyNames.keySet().iterator(); priKeyIter.hasNext() && !found;) {
						Long pKey = priKeyIter.next();
						if (pKey.intValue() == fa.getPkeySeqNum().intValue())
							found = true;
					}
					if (!found) {
						// put in index slot equal to number in repository fmt attr
						priKeyNames.put(fa.getPkeySeqNum(), "F_" + fa.getFormatAttrId());
						logger.log(Level.INFO, "   PrimaryKey: " + fa.getPkeySeqNum() + " is: " + fa.getName());
					}
				}
			}
		}

		// **
		// now, check if we actually need to do a repository replacement
		// ... if we do, we need to find the changeNotifyAttr and
		// make it a nonpk field
		// **
		if (ic.getRepositoryReplacementInd() != null && ic.getRepositoryReplacementInd().intValue() == 1) {

			// In replacement mode the change-notify attr is always added as a non-pkey, even if it
			// was already listed.
			if (icd.getBformatAttr() != null) {
				nonPriKeyNames.add("F_" + icd.getBformatAttr().getFormatAttrId());
				logger.log(Level.INFO, "   NonPrimaryKey for changeNotifyAttr: " + icd.getBformatAttr().getName());
			}

		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());
		return useAlternatePkeys;
	}

	private static SyncInResultObject syncInConfigSetParentItemInfo(Long jobId, long pltIdNum,
			HashMap<Long, HashMap<Long, ParentValueInfo>> parentPriKeyValueMap) throws Exception {
		SyncInResultObject siro = new SyncInResultObject();
		// The same quoted list is used here, so both inserted and updated rows match.
		siro.setAction("'INSERT','UPDATE'");
		siro.setJobId(jobId);
		siro.setLineNum(new Long(pltIdNum));

		// The line number is used as the key in both the outer and the inner map.
		HashMap<Long, ParentValueInfo> hmPVI = parentPriKeyValueMap.get(new Long(pltIdNum));
		if (hmPVI != null) {

			ParentValueInfo pvi = hmPVI.get(new Long(pltIdNum));
			if (pvi != null) {
				siro.setTaxNode(pvi.getTaxNode());
				siro.setParentItemId(pvi.getParentItemId());
				siro.setParentItemAutoSequenceNum(pvi.getParentAutoSeqNum());

			}
		}

		return siro;
	}

	private static SyncInResultObject syncInConfigGetParentItemInfo(Long jobId, long pltId, String parentRepoName, Connection conn) throws Exception {
		// This is an already-quoted list for an SQL IN clause, so rows with either action match.
		String actionValues = "'INSERT','UPDATE'";
		SyncInResultObject siro = new SyncInResultObject();
		siro.setJobId(jobId);
		siro.setLineNum(new Long(pltId));

		// Without a parent repo name, the result carries only the job id and line number.
		if (parentRepoName != null) {
			siro = SyncInResultObject.getParentItemInfo(siro, parentRepoName, actionValues, conn);
		}

		return siro;
	}

	private static String syncInConfigGetTaxNodeValue(BimportConfigDetail icd, String taxNodeValue, SyncInResultObject siro) throws Exception {
		String taxNode = "";

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());

		String typeCode = icd.getExtendedImportTypeCode();

		// A null extended import type code throws here. Codes other than 1 to 4 give an empty tax
		// node.
		if (typeCode.equals("2")
				|| typeCode.equals("4")) {
			// get from parent
			// ***
			taxNode = siro.getTaxNode();

		} else if (typeCode.equals("1")
				|| typeCode.equals("3")) {
			taxNode = taxNodeValue;
		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId() + " taxNode: " + taxNode);

		return taxNode;
	}

	/**
	 * Stores one row and reports the counts. An update counts every item id the handler returns,
	 * so one row can update several items. An insert counts one. Any other action leaves both
	 * counts at zero. Every exception is logged and written to the log instead of thrown, and in
	 * that case the counts are zero.
	 */
	private InsertOrUpdateCount syncInConfigProcessRow(MasterDetailObject mdo, HashMap<Long, String> priKeyNames,
			HashMap<String, String> priKeyValues, HashMap<String, String> nonPriKeyValues,
			BimportConfigDetail icd, boolean allNullPkValues, boolean performDuplicateCheckIfNullPk, String itemWhere, Connection conn,
			ArrayList<String> nonPriKeyNames, List<BitemSecurity> itemSecurityList, boolean carryForward, Date effectiveDate,
			boolean allowEventHandler, int savedSetOnlyInd, int performPKColUpdateInd, int performSequenceGenInd, Bjob thisJob, Long savedSetId,
			Session session, PrintWriter logFileWriter, PrintWriter errorFileWriter, int rowNum, String autoSeqColName,
			HashMap<Long, String> itemStateCols, HashMap<Long, String> configDefaultValuesMap, SyncInResultObject siro, boolean createOnly,
			int autoGtinInd, String pkgInd, String gtinPrefix, int tpId, int csId, boolean isUccnetProfile) throws Exception {

		int numInserts = 0;
		int numUpdates = 0;
		int updateOrInsert = 0;
		ArrayList<String> mediaAttrList = null;
		boolean useAlternateKeys = false;
		UpdateOrInsertResult result = new UpdateOrInsertResult();
		InsertOrUpdateCount iouc = new InsertOrUpdateCount();

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());
		HashMap<String, String> batchPriKeyValues = new HashMap<String, String>(300);

		try {

			ImportOptionsObj importOpts = SyncInJobSetting.getInstance().getImportOptions(thisJob.getJobId());

			long startTime = System.currentTimeMillis();

			boolean canInsert = true;

			HashMap<String, String> joinColFnames = new HashMap<String, String>();

			result = secondTimeSyncInHandleUpdatedItem(conn, itemWhere, mdo.getMasterRepository(), priKeyNames, priKeyValues, nonPriKeyNames,
					nonPriKeyValues, syncOptionInds, canInsert, mediaAttrList, bsession, thisJob, savedSetId, useAlternateKeys,
					mdo, itemSecurityList, allowEventHandler, savedSetOnlyInd, performPKColUpdateInd, performSequenceGenInd,
					performDuplicateCheckIfNullPk, itemStateCols, configDefaultValuesMap, createOnly, new HashMap<>(),
					importOpts, null, null, null, session, null, autoGtinInd, pkgInd, gtinPrefix, tpId, csId, isUccnetProfile,
					joinColFnames, autoSeqColName, batchPriKeyValues);

			logger.log(Level.FINE, "update item time:" + (System.currentTimeMillis() - startTime));

			updateOrInsert = result.getAction();

			ArrayList<CustomRepositoryItem> createdItemList = result.getItemList();
			ArrayList<Long> createdItemIdList = result.getItemIdList();

			String updateOrInsertStr = "Insert";

			// Falls back to "OK" when the config key is not set.
			String syncInResultOkStatus = env.getConfig("sync.in.result.validateInput.status.ok", "OK");
			// action 0 = update, 1 = insert
			if (updateOrInsert == 0) {
				numUpdates += createdItemIdList.size();

				updateOrInsertStr = "Update";
				iouc.setUpdateCount(numUpdates);
			} else if (updateOrInsert == 1) {

				numInserts++;
				iouc.setInsertCount(numInserts);
			}

			Long linkRelId = new Long(getLinkRelId(icd, session, bsession));

			makeSyncInResultEntry(conn, createdItemList, thisJob.getJobId(), rowNum, updateOrInsertStr, autoSeqColName, syncInResultOkStatus,
					null, mdo.getMasterRepository().getName(), linkRelId, null, siro, priKeyNames, priKeyValues);

		} catch (Exception e) {
			if (e instanceof CatalogException) {
				logger.log(Level.SEVERE, "Error during StoreItem: " + (((CatalogException) e).getFirstLastMessage()));
				writeLog("Error during StoreItem: " + (((CatalogException) e).getFirstLastMessage()));
			}

			else {
				logger.log(Level.SEVERE, "Error during StoreItem: " + e.getMessage());
				writeLog("Error during StoreItem: " + e.getMessage());
			}
		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());
		return iouc;

	}

	/**
	 * Finds the item map key that equals autoGenColName while ignoring case, and stops at the
	 * first match. Returns null when there is no match, the value is null, or an argument is null.
	 */
	private static String getAutoGeneratedValue(CustomRepositoryItem item, String autoGenColName) throws Exception {

		String value = null;
		if (autoGenColName != null && item != null && item.getItemMap() != null) {

			boolean found = false;

			for (Iterator<String> iter = item.getItemMap().keySet().iterator(); iter.hasNext() && !found;) {
				String key = iter.next();
				if (key.equalsIgnoreCase(autoGenColName)) {
					found = true;
					CustomFormatAttrValue cfav = item.getItemMap().get(key);
					if (cfav != null) {
						value = cfav.getValue();
					}
				}
			}
		}

		return value;
	}

	/**
	 * This is a linear search by import config detail id. Returns null when the map is null or
	 * holds no such detail.
	 */
	private static ICDNodeObj findIcdInOrderMap(BimportConfigDetail icd, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {

		ICDNodeObj retVal = null;

		if (icdOrderMap != null) {

			boolean found = false;

			for (Iterator<Long> iter = icdOrderMap.keySet().iterator(); iter.hasNext() && !found;) {
				Long num = iter.next();
				ICDNodeObj aNode = icdOrderMap.get(num);

				if (aNode.icd.getImportConfigDetailId().intValue() == icd.getImportConfigDetailId().intValue()) {
					found = true;
					retVal = aNode;
				}
			}
		}

		return retVal;
	}

	private static String getParentRepoName(BimportConfigDetail icd) {

		String parentName = null;

		logger.log(Level.INFO, "Enter - importConfigDetailId " + icd.getImportConfigDetailId());

		if (icd.getBimportConfigLinks() != null && icd.getBimportConfigLinks().size() > 0) {
			// Only the first link in the collection's iteration order is used. With several links,
			// that order decides which parent repo is returned.
			BimportConfigLink icl = (BimportConfigLink) icd.getBimportConfigLinks().toArray()[0];
			BlinkRelationship lr = icl.getBlinkRelationship();
			parentName = lr.getBmasterRepository().getName();
		}

		logger.log(Level.INFO, "Exit - importConfigDetailId " + icd.getImportConfigDetailId());

		return parentName;
	}

	/**
	 * Bundles the arguments of one sync-in call so they travel as one object. Maps, lists, the
	 * connection and the session are held by reference; this class opens and closes nothing.
	 */
	private class SyncInInfo {

		public HashMap<String, String> priKeyValues = null;
		/**
		 * This map is set per call through the constructor and is separate from the outer
		 * priKeyNames. Inside this class the name refers to this field, not the outer one.
		 */
		public HashMap<Long, String> priKeyNames = null;
		public HashMap<String, String> nonPriKeyValues = null;
		public MasterDetailObject mdo = null;
		public MasterRepositoryObject masterRepObj = null;
		public String basicInd = null;
		public String taxNodeColName = null;
		public String taxNodeValue = null;
		/**
		 * The constructor does not take this value, so it stays null until setTaxonomyName is
		 * called.
		 */
		public String taxonomyName = null;
		public String mediaZipFileName = null;
		public String extAttrPKNameVal = null;
		public String extAttrNameVal = null;
		public String attrValueFName = null;
		public String stateUpdateMsg;
		public String transId;
		public String msgId;
		public List<BitemSecurity> itemSecurityList = null;
		public ArrayList<String> nonExtAttrColNames = null;
		public ArrayList<String> mediaAttrList = null;
		public Long savedSetId = null;
		public Long jobId = null;
		public boolean needToRetrieveItemSecurityList = false;
		public boolean overrideLocking = false;
		public boolean useAlternateKeys = false;
		public int keepValuesInd = 0;
		public Connection conn = null;
		public Session session = null;
		public BmasterRepository masterRep;

		public SyncInInfo(HashMap<String, String> priKeyValues, 
				HashMap<Long, String> priKeyNames,
				HashMap<String, String> nonPriKeyValues, 
				MasterDetailObject mdo, 
				MasterRepositoryObject mro, 
				BmasterRepository masterRep, 
				String basicInd, 
				String taxNodeColName, 
				String taxNodeValue, 
				String mediaZipFileName, 
				String extAttrPKNameVal,
				String extAttrNameVal, 
				String attrValueFName, 
				String stateUpdateMsg, 
				String transId, 
				String msgId,
				List<BitemSecurity> itemSecurityList, 
				ArrayList<String> nonExtAttrColNames,
				ArrayList<String> mediaAttrList,
				Long savedSetId, 
				Long jobId, 
				boolean needItemSecList, 
				boolean overrideLocking,
				boolean useAlternateKeys, 
				int keepValuesInd, 
				Connection conn, 
				Session session) {

			this.priKeyValues = priKeyValues;
			this.priKeyNames = priKeyNames;
			this.nonPriKeyValues = nonPriKeyValues;
			this.mdo = mdo;
			this.masterRepObj = mro;
			this.masterRep = masterRep;
			this.basicInd = basicInd;
			this.taxNodeColName = taxNodeColName;
			this.taxNodeValue = taxNodeValue;
			this.mediaZipFileName = mediaZipFileName;
			this.extAttrPKNameVal = extAttrPKNameVal;
			this.extAttrNameVal = extAttrNameVal;
			this.attrValueFName = attrValueFName;
			this.stateUpdateMsg = stateUpdateMsg;
			this.transId = transId;
			this.msgId = msgId;
			this.itemSecurityList = itemSecurityList;
			this.nonExtAttrColNames = nonExtAttrColNames;
			this.mediaAttrList = mediaAttrList;
			this.savedSetId = savedSetId;
			this.jobId = jobId;
			this.needToRetrieveItemSecurityList = needItemSecList;
			this.overrideLocking = overrideLocking;
			this.useAlternateKeys = useAlternateKeys;
			this.keepValuesInd = keepValuesInd;
			this.conn = conn;
			this.session = session;
		}

		public String getTaxonomyName() {
			return taxonomyName;
		}

		public void setTaxonomyName(String val) {
			taxonomyName = val;
		}

		/**
		 * Replaces the key map by reference; no copy is made.
		 */
		public void setPriKeyValues(HashMap<String, String> val) {
			priKeyValues = val;
		}
	}

	private class JsonRecord {
		HashMap<String, String> parentRecIdMap = new HashMap<String,String>();
		Long adjustedRecId = null;
		long thisRecId = 0L;
		Long thisItemId = null;
		HashMap<String, HashMap<String, String>> recordValues = null;
		CustomRepositoryItem thisCri = null;
		Long importStatus = null;
		String statusMsg = "";
		String senderUID = "";
	}

	private class JsonNode {
		String nodeName = "";
		HashMap<String, JsonRecord> recordList = null;
	}

	private class JsonRecordStatus {
		Long itemId = null;
		String status = "";
		String senderUID = "";
	}

	private class JsonNodeStatus {
		String nodeName = "";
		ArrayList<JsonRecordStatus> recordList = null;
	}

	private class StateAttrValues{
		String itemIdStr = "";
		String uidStr = "";
	}

	/**
	 * Pairs an action code with the items it touched. The no-arg form starts with action 0 and an
	 * empty, non-null list.
	 */
	private class UpdateOrInsertResult{

		private int action = 0;
		private ArrayList<CustomRepositoryItem> itemList = new ArrayList<CustomRepositoryItem>();
		public UpdateOrInsertResult(int action, ArrayList<CustomRepositoryItem> itemList) {
			this.action = action;
			this.itemList = itemList;
		}
		public UpdateOrInsertResult() {
			//do nothing
		}
		public int getAction() {
			return action;
		}
		public ArrayList<CustomRepositoryItem> getItemList(){
			return itemList;
		}
		/**
		 * Returns null, not an empty list, when itemList is null or empty, so callers must check
		 * for null before iterating. Otherwise the IDs come back in itemList order.
		 */
		public ArrayList<Long> getItemIdList(){
			ArrayList<Long> returnList = null;
			if (itemList != null && itemList.size() > 0){
				returnList = new ArrayList<Long>();
				Iterator<CustomRepositoryItem> it = itemList.iterator();
				while (it.hasNext()){
					CustomRepositoryItem item = it.next();
					returnList.add(item.getItemId());
				}
				return returnList;
			}else{
				return returnList;
			}
		}
		public void setAction(int action) {
			this.action=action;
		}
		/**
		 * Stores the given list itself, not a copy, so later changes by the caller show up here.
		 * Passing null makes getItemIdList return null.
		 */
		public void setItemList(ArrayList<CustomRepositoryItem> list) {
			this.itemList=list;
		}

	}

	/**
	 * Neither constructor sets parentAutoSeqFname, so it stays null until setParentAutoSeqFname is
	 * called. The two LR maps start empty and become null only if a setter passes null.
	 */
	private class ParentValueInfo {
		private String keyValue = "";
		private String keyValue1 = "";
		private String keyValue2 = "";
		private String keyValue3 = "";
		private String keyValue4 = "";
		private String keyValue5 = "";
		private String taxNode = "";
		private Long parentRepoId = null;
		private Long linkRelId = null;
		private Long parentItemId = null;
		private String parentAutoSeqNum = null;
		private String parentAutoSeqFname = null;
		private HashMap<String, String> LRJoinColFnames = new HashMap<String, String>();
		private HashMap<String, String> LRParentValues = new HashMap<String, String>();

		public ParentValueInfo(Long repoId, Long linkRelId, String keyValue, String taxNode, Long id, String seqNum) {
			this.parentRepoId = repoId;
			this.linkRelId = linkRelId;
			this.keyValue = keyValue;
			this.taxNode = taxNode;
			this.parentItemId = id;
			this.parentAutoSeqNum = seqNum;
		}

		/**
		 * Fills keyValue1 to keyValue5 and leaves keyValue as "". The single-key constructor does
		 * the reverse, so read the getters that match the constructor used.
		 */
		public ParentValueInfo(Long repoId, Long linkRelId, String keyValue1, String keyValue2, String keyValue3,
				String keyValue4, String keyValue5, String taxNode, Long id, String seqNum) {
			this.parentRepoId = repoId;
			this.linkRelId = linkRelId;
			this.keyValue1 = keyValue1;
			this.keyValue2 = keyValue2;
			this.keyValue3 = keyValue3;
			this.keyValue4 = keyValue4;
			this.keyValue5 = keyValue5;
			this.taxNode = taxNode;
			this.parentItemId = id;
			this.parentAutoSeqNum = seqNum;
		}

		public ParentValueInfo() {

		}

		public HashMap<String, String> getLRJoinColFnames() {
			return LRJoinColFnames;
		}

		public void setLRJoinColFnames(HashMap<String, String> value) {
			this.LRJoinColFnames = value;
		}

		public HashMap<String, String> getLRParentValues() {
			return LRParentValues;
		}

		public void setLRParentValues(HashMap<String, String> value) {
			this.LRParentValues = value;
		}

		public String getParentAutoSeqFname() {
			return parentAutoSeqFname;
		}

		public void setParentAutoSeqFname(String value) {
			this.parentAutoSeqFname = value;
		}

		public String getKeyValue() {
			return keyValue;
		}

		public void setKeyValue(String value) {
			this.keyValue = value;
		}

		public String getKeyValue1() {
			return keyValue1;
		}

		public void setKeyValue1(String value) {
			this.keyValue1 = value;
		}

		public String getKeyValue2() {
			return keyValue2;
		}

		public void setKeyValue2(String value) {
			this.keyValue2 = value;
		}

		public String getKeyValue3() {
			return keyValue3;
		}

		public void setKeyValue3(String value) {
			this.keyValue3 = value;
		}

		public String getKeyValue4() {
			return keyValue4;
		}

		public void setKeyValue4(String value) {
			this.keyValue4 = value;
		}

		public String getKeyValue5() {
			return keyValue5;
		}

		public void setKeyValue5(String value) {
			this.keyValue5 = value;
		}

		public String getTaxNode() {
			return taxNode;
		}

		public void setTaxNode(String value) {
			this.taxNode = value;
		}

		public Long getParentItemId() {
			return parentItemId;
		}

		public void setParentItemId(Long id) {
			this.parentItemId = id;
		}

		public Long getParentRepoId() {
			return parentRepoId;
		}

		public void setParentRepoId(Long id) {
			this.parentRepoId = id;
		}

		public Long getLinkRelId() {
			return linkRelId;
		}

		public void setLinkRelId(Long id) {
			this.linkRelId = id;
		}

		public String getParentAutoSeqNum() {
			return parentAutoSeqNum;
		}

		public void setParentAutoSeqNum(String id) {
			this.parentAutoSeqNum = id;
		}
	}

    /**
     * import XML data from the given importOptions
     * 
     * @param importConfig
     *            BimportConfig
     * @param bsession
     *            Bsession
     * @param job
     *            Bjob
     * @param jobHistory
     *            BjobHistory
     * @param fullLogFileName
     *            String
     * @param importFileName
     *            String
     * @param importOptions
     *            ImportOptionsObj
     * @return boolean
     * @throws CatalogException
     */
    public boolean syncInXml(BimportConfig importConfig, Bsession bsession, Bjob job, BjobHistory jobHistory, String fullLogFileName, String importFileName, ImportOptionsObj importOptions) throws CatalogException {

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;
        Long jobId = job.getJobId();
        OrderedHashMap<String, String> attrNamesMap = new OrderedHashMap<String, String>();
        HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap = new HashMap<Long, TableColumnInfo>();
        HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();
        PreparedStatement historyUpdSt = null;
        PreparedStatement st3 = null;
        PreparedStatement siroStmt = null;
        // This becomes the return value. It is set only when the first import config detail
        // reports more than zero batches.
        boolean batchStarted = false;
        // Start of the elapsed-milliseconds figure written to the job log once batches are
        // initialized.
        long jobStartTime = System.currentTimeMillis();

        try {

            logger.log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

            this.syncInHistoryVO = jobHistory;
            this.logFileWriter = createLogWriter(fullLogFileName, true);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();
            
            syncInHistoryVO = jobHistory;
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);

            logger.log(Level.FINE, "Initialize syncIn job settings");

            writeLog(Calendar.getInstance().getTime() + ": starting batch import process"); //$NON-NLS-1$

            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            ImportUtil iUtil = new ImportUtil();

            // lrICDNodeMap is filled by this call and later handed to the SAX handler, so it must
            // be built before the handler is created.
            HashMap<Long, ICDNodeObj> icdOrderMap = iUtil.syncImportConfigConstructOrderMap(importConfig, lrICDNodeMap, session, bsession);

            // key is ICD Id, col name is value
            HashMap<Long, String> autoGenColNameMap = iUtil.getAutoGenColNameMap(importConfig, bsession);
            
            ArrayList<String> langs = new ArrayList<String>();            
            
            File sourceFile = new File(importOptions.getImportFileName());
            // Only an existing, readable file whose name ends in "zip" is processed. Anything else
            // leads to the invalidFileType branch below.
            if (sourceFile.exists() && sourceFile.canRead() && importOptions.getImportFileName().endsWith("zip")) {
                    
            	ZipEntry xmlDataZipEntry = null;
            	ZipFile xmlZip = new ZipFile(sourceFile);
                
            	ArrayList<String> xmlLanguageList = new ArrayList<String>();
            	
            	Enumeration<?> entries = xmlZip.entries();
                while (entries.hasMoreElements()) {
                
                	 ZipEntry entry = (ZipEntry) entries.nextElement();
                	 String entryName = entry.getName();
                	 // Any entry whose name contains "metaData" is read as metadata. Every other
                	 // entry becomes the data entry, so with several such entries the last one in
                	 // enumeration order is parsed.
                	 if (entryName.contains("metaData")) {
                		 importOptions.setXmlMetaDataFileName(entryName); 
                		 
                		 InputStreamReader inputStreamReader = new InputStreamReader(xmlZip.getInputStream(entry));
                		 BufferedReader reader = new BufferedReader(inputStreamReader);
                		 SAXBuilder saxBuilder = new SAXBuilder();
                		 // do not resolve external entities or DTDs
                		 saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                		 saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                		 saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                		 saxBuilder.setExpandEntities(false);

                		 Document doc = saxBuilder.build(reader);
                		 Element root = doc.getRootElement();
                		 if (root!=null && root.getName().equals(EPIMConstants.XML_TAG_DATA_MODEL)) {
                			 // getChildTextTrim returns null only when the child element is
                			 // absent, so this is a presence test for the language block.
                			 if (root.getChildTextTrim("language") != null) {
                				 Element languages = root.getChild("language");
                				 List<?> children = languages.getChildren();
                				 Iterator<?> iterator = children.iterator();
                				 while (iterator.hasNext()) {
                					 Element lang = (Element)iterator.next();
                					 if (lang.getName().equals("lang")) {
                						 String langExt = lang.getAttributeValue("ext");
                						 String langDef = lang.getAttributeValue("default");
                						 // Languages carrying a non-empty "default" attribute are
                						 // left out. Only the extensions of the other languages
                						 // are collected.
                						 if (langDef==null || langDef.length()==0) {
                							 langs.add(langExt);
                						 }
                					 }
                				 }
                			 }
                			 // The language list is set even when no language block exists, in
                			 // which case it is empty.
                			 importOptions.setXmlLanguageList(langs);
                			 
                			 HashMap<String, HashMap<String, String>> repoDynAttrRestrictedNameFNameMap = new HashMap<String, HashMap<String, String>>();
                			 if (root.getChildTextTrim("repositories") != null) {
                				 Element repo = root.getChild("repositories");
                				 List<?> repoList = repo.getChildren();
                				 Iterator<?> iterator = repoList.iterator();
                				 while (iterator.hasNext()) {
                					 Element aRepo = (Element)iterator.next();
                					 String repoName = aRepo.getAttributeValue("name");
                					 List<?> dynAttrList = aRepo.getChildren();
                					 if (dynAttrList!=null) {
                						 BmasterRepository mr = repositoryFacade.getMasterRepository(repoName, bsession);
                						 Long profileId = mr.getBprofile().getProfileId();
                						 HashMap<String, String> restrictedNameFNameMap = new HashMap<String, String>();
                						 Iterator<?> it = dynAttrList.iterator();
                						 while (it.hasNext()) {
                							 Element aDynAttr = (Element)it.next();
                							 String dynAttrName = aDynAttr.getAttributeValue("name");
                							 String dynAttrRestrictedName = aDynAttr.getAttributeValue("restrictedName");
                							 BformatAttr fa = fmtAttrManager.getFormatAttrObjByName(profileId, dynAttrName);
                							 if (fa != null) {
                								 // Maps the restricted name to the attribute's column
                								 // name, e.g. format attribute id 1234 gives
                								 // "F_1234". Names not found in the repository
                								 // profile are skipped without a mapping.
                								 String fName = "F_" + fa.getFormatAttrId();
                								 restrictedNameFNameMap.put(dynAttrRestrictedName, fName);
                							 }
                						 }
                						 // Keyed by repository name, so a repository listed twice
                						 // keeps only the last mapping.
                						 repoDynAttrRestrictedNameFNameMap.put(repoName, restrictedNameFNameMap);
                					 }
                				 }
                			 }
                			 
                			// The setter runs only when at least one repository element was read.
                			// Otherwise importOptions keeps whatever map it already had.
                			if (repoDynAttrRestrictedNameFNameMap.size() > 0) {
                    			importOptions.setRepoDynAttrRestrictedNameFNameMap(repoDynAttrRestrictedNameFNameMap);
                			}
                		 }
                		
                	 } else {
                		 xmlDataZipEntry = entry;
                	 }                	
                }
   
                if (importConfig != null && importConfig.getBimportConfigDetails() != null) {
                    Iterator<BimportConfigDetail> iter = importConfig.getBimportConfigDetails().iterator();
                    while (iter.hasNext()) {
                        BimportConfigDetail icd = iter.next();
                        String lrName = iUtil.getLinkRelName(icd, session, bsession);
                        // convert to a valid XML tag name
                        lrName = XMLUtils.getValidTagName(lrName);
                        TableColumnInfo tabColInfo = iUtil.createDataBatchTable(icd, jobId, importOptions, importConfig, icdOrderMap, conn, bsession, session, true);

                        // Details that produced no staging table are left out of both maps. Their
                        // data is neither staged nor later synced from here.
                        if (tabColInfo.getTableName() != null && tabColInfo.getTableName().length() > 0) {
                            // keep the table info by import config detail id and by link relation tag name
                            importConfigUpdatesTableMap.put(icd.getImportConfigDetailId(), tabColInfo);

                            linkRelTableMap.put(lrName, tabColInfo);
                        }

                    }
                }
                
                // now parse xml
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = factory.newSAXParser();

                long fileLength = 0;
                // getSize is the uncompressed byte size of the data entry, or -1 if unknown. It
                // stays 0 when no data entry was found.
                if (xmlDataZipEntry != null)
                	fileLength = xmlDataZipEntry.getSize();

                // TOTAL_ITEMS is first set to the byte size and the status to reading remote data.
                // This is committed before parsing, and the same statement is passed to the
                // handler.
                historyUpdSt = conn
                        .prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=?, STATUS = " + EPIMConstants.SYNC_JOB_READ_RMT_DATA
                                + " where job_id=?");
                historyUpdSt.setLong(1, fileLength);
                historyUpdSt.setLong(2, jobId);
                historyUpdSt.execute();
                conn.commit();

                String syncInResultAction = env.getConfig("sync.in.result.validateInput.text", "Validate Input");
                String syncInResultOkStatus = env.getConfig("sync.in.result.validateInput.status.ok", "OK");
                // Job id, action text and status text are fixed into the SQL once. Only LINE_NUM,
                // MESSAGE and SOURCE_DATA are bound per result row. getdate() is the SQL Server
                // current-time function.
                String siroSql = "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (getdate(),?,"
                        + jobId.intValue()
                        + ",'"
                        + syncInResultAction
                        + "','"
                        + syncInResultOkStatus
                        + "',?,?)";
                siroStmt = conn.prepareStatement(siroSql);

                // create the SAX handler
                XMLHandler handler = new XMLHandler(conn, historyUpdSt, siroStmt, jobId, lrICDNodeMap, linkRelTableMap, logFileWriter, importOptions);

                String msg = env.getMessageByLocale("catalog.batch.read", bsession);
                writeLog(logFileWriter, "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));

                // parse the xml
                InputStream xmlStream = xmlZip.getInputStream(xmlDataZipEntry);
                saxParser.parse(xmlStream, handler);

                // Batched inserts queued on each staging table statement are executed only after
                // the whole document has been parsed.
                Iterator<Long> icdIdIter = importConfigUpdatesTableMap.keySet().iterator();
                while (icdIdIter.hasNext()) {
                    Long icdId = icdIdIter.next();
                    TableColumnInfo tci = importConfigUpdatesTableMap.get(icdId);
                    st = tci.getInsertStatement();
                    st.executeBatch();
                }
                
                // The statements are closed here. st still refers to the last one and is closed
                // again in finally, where errors are ignored.
                iUtil.closeTableColumnInfoPreparedStatements(importConfigUpdatesTableMap);

                xmlZip.close();

                // Store job settings in memory
                SyncInJobSetting.getInstance().setSyncInJobSetting(jobId, jobHistory, this.logFileWriter, null, null, importOptions);

                SyncInJobSetting.getInstance().setIcdOrderMap(job.getJobId(), icdOrderMap);

                HashMap<Long, HashMap<Long, ArrayList<String>>> joinColAutoSeqMap = getJoinColToAutoSeqMap(importConfig, autoGenColNameMap, icdOrderMap, bsession);

                // Processing begins with the first detail chosen from the order map. The returned
                // count is the number of batches started.
                BimportConfigDetail icd = getFirstImportConfigDetailToProcess(importOptions, importConfig, icdOrderMap);
                int batchCount = syncImportConfigDetail(importConfig, icd, jobId, importConfigUpdatesTableMap, importOptions, null, null, jobHistory,
                        attrNamesMap, autoGenColNameMap, joinColAutoSeqMap, conn, session, bsession);
                if (batchCount > 0) {
                    batchStarted = true;
                } else {
                    // When nothing was started, a saved set named with the
                    // TEMP_SAVED_SET_FOR_SYNCIN_ prefix is deleted. An import config with type
                    // code 1 is also deleted.
                    if (importOptions.getSavedSetId() !=null && importOptions.getSavedSetName() !=null && importOptions.getSavedSetName().startsWith("TEMP_SAVED_SET_FOR_SYNCIN_")) {
                        // clean up temp savedSet and importConfig
                        savedSetFacade.deleteSavedSet(importOptions.getSavedSetId(), bsession);
                    }
                    if (importConfig.getTypeCode()!=null && importConfig.getTypeCode().intValue()==1) {
                        icFacade.deleteImportConfig(importConfig.getImportConfigId(), bsession);
                    }
                }
                
                msg = MessageHelper.formatMessage(env.getMessageByLocale("catalog.batch.initialized", bsession), Calendar.getInstance()
                        .getTime(), String.valueOf(batchCount), String.valueOf(System.currentTimeMillis() - jobStartTime));
                writeLog(msg);

                flushLog();

                logger.log(Level.FINE, "Exit");

                return batchStarted;

                
            } else {
                Object[] vargs = new Object[] { importOptions.getImportFileName() };
                String msg = MessageHelper.formatMessage(env.getMessageByLocale("error.sync.in.invalidFileType", bsession), importOptions.getImportFileName());
            	writeLog("ERROR: " + msg);
                throw new CatalogException("catalog.syncIn", "error.sync.in.invalidFileType", vargs, bsession);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = new Object[] {};
            throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e, bsession);
        } finally {

            // Each close has its own try, so one failing close does not stop the remaining
            // statements, session or connection from being released.
            try {
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception e) {                   
                    }
                }
                if (st3 != null) {
                    try {
                        st3.close();
                    } catch (Exception e) {                   
                    }
                }
                if (historyUpdSt != null) {
                    try {
                        historyUpdSt.close();
                    } catch (Exception e) {                   
                    }
                }
                if (siroStmt != null) {
                    try {
                        siroStmt.close();
                    } catch (Exception e) {                   
                    }
                }
    
                try {
                    if (chSession != null) {
                        chSession.closeIfLocal();
                    }
                    
                } catch (Exception x) {
                   
                }
    
                try {
                    if (customConnection != null)
                        customConnection.closeIfLocal();
                } catch (Exception e) {
                   
                }
    
    
            } catch (Exception e) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
                Object[] vargs = new Object[] {};
                throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e, bsession);
            }
        }
    }

    public boolean syncInXmlStream(Bjob job, BjobHistory jobHistory, BimportConfig importConfig,
                                   Bsession bsession, String fullLogFileName, String importStream,
                                   String importMetaDataStream,
                                   ImportOptionsObj importOptions) throws CatalogException {

        CustomHibernateSession chSession = null;
        CustomDbConnection customConnection = null;
        PreparedStatement st = null;

        Long jobId = job.getJobId();

        OrderedHashMap<Long, Integer> SINGLE_VALUE_USERS = new OrderedHashMap<Long, Integer>();
        HashMap<Long, TableColumnInfo> importConfigUpdatesTableMap =
            new HashMap<Long, TableColumnInfo>();
        HashMap<String, TableColumnInfo> linkRelTableMap = new HashMap<String, TableColumnInfo>();

        PreparedStatement historyUpdSt = null;
        PreparedStatement st3 = null;
        PreparedStatement siroStmt = null;
        Long startTimeMillis = System.currentTimeMillis();

        boolean batchStarted = false;
        try {
            logger.log(Level.FINE, "Enter - importConfig: " + importConfig.getName());
            syncInHistoryVO = jobHistory;
            logFileWriter = createLogWriter(fullLogFileName, true);

            chSession = new CustomHibernateSession(factory);
            Session session = chSession.getSession();
            customConnection = new CustomDbConnection();
            Connection conn = customConnection.getConnection();

            syncInHistoryVO = jobHistory;
            syncInHistoryVO.setStatus(EPIMConstants.SYNC_JOB_RUNNING);

            logger.log(Level.FINE, "Initialize syncIn job settings");
            writeLog(Calendar.getInstance().getTime() + ": starting batch import process");
            HashMap<String, ICDNodeObj> lrICDNodeMap = new HashMap<String, ICDNodeObj>();
            HashMap<Long, ICDNodeObj> icdOrderMap = new HashMap<Long, ICDNodeObj>();
            HashMap<Long, String> autoGenColNameMap = new HashMap<Long, String>();
            initializeStreamImport(jobId, importOptions, importConfig, lrICDNodeMap, icdOrderMap,
                                   autoGenColNameMap, importConfigUpdatesTableMap,
                                   linkRelTableMap, session, bsession, conn, true);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser saxParser = factory.newSAXParser();
            long fileLength = 0;
            if (importStream != null) {
                fileLength = importStream.length();
            }

            historyUpdSt =
                conn.prepareStatement("update B_JOB_HISTORY set TOTAL_ITEMS=?, STATUS = " +
                                      EPIMConstants.SYNC_JOB_READ_RMT_DATA + " where job_id=?");
            historyUpdSt.setLong(1, fileLength);
            historyUpdSt.setLong(2, jobId);
            historyUpdSt.execute();
            conn.commit();


            String syncInResultAction =
                env.getConfig("sync.in.result.validateInput.text", "Validate Input");
            String syncInResultOkStatus =
                env.getConfig("sync.in.result.validateInput.status.ok", "OK");

            String siroSql =
                "INSERT INTO B_SYNC_IN_RESULT (ENTRY_TIMESTAMP, LINE_NUM, JOB_ID, ACTION, STATUS, MESSAGE, SOURCE_DATA) VALUES (getdate(),?," +
                jobId.intValue() + ",'" + syncInResultAction + "','" + syncInResultOkStatus +
                "',?,?)";
            siroStmt = conn.prepareStatement(siroSql);

            XMLHandler handler =
                new XMLHandler(conn, historyUpdSt, siroStmt, jobId, lrICDNodeMap, linkRelTableMap,
                               logFileWriter, importOptions);

            String msg = env.getMessageByLocale("catalog.batch.read", bsession);
            writeLog(logFileWriter,
                     "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));
            InputStream xmlStream =
                new ByteArrayInputStream(importStream.getBytes(Charset.forName("UTF-8")));
            InputStreamReader inputStreamReader = new InputStreamReader(xmlStream);
            saxParser.parse(xmlStream, handler);
            conn.commit();
            // flush the batched inserts of every import config table
            Iterator<Long> icdIdIter = importConfigUpdatesTableMap.keySet().iterator();
            while (icdIdIter.hasNext()) {
                Long icdId = icdIdIter.next();
                TableColumnInfo tci = importConfigUpdatesTableMap.get(icdId);
                st = tci.getInsertStatement();
                st.executeBatch();
                conn.commit();
            }

            iUtil.closeTableColumnInfoPreparedStatements(importConfigUpdatesTableMap);
            closeLog();
            logger.log(Level.FINE, "Exit");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e,
                                       bsession);
        } finally {
            try {
                if (st != null) {
                    try {
                        st.close();
                    } catch (Exception t1) {
                    }
                }
                if (st3 != null) {
                    try {
                        st3.close();
                    } catch (Exception t2) {
                    }
                }
                if (historyUpdSt != null) {
                    try {
                        historyUpdSt.close();
                    } catch (Exception t2) {
                    }
                }
                if (siroStmt != null) {
                    try {
                        siroStmt.close();
                    } catch (Exception t2) {
                    }
                }
                try {
                    if (chSession != null) chSession.closeIfLocal();
                } catch (Exception session_x) {
                }
                try {
                    if (customConnection != null) customConnection.closeIfLocal();
                } catch (Exception conn_x) {
                }
            } catch (Exception e2) {
                logger.log(Level.SEVERE, "EXCEPTION: " + e2.getMessage());
                Object[] vargs = {};
                throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e2,
                                           bsession);
            }
        }
        return batchStarted;
    }

    public String syncInJsonStream(BimportConfig importConfig, Bsession bsession, String importStream,
                                   ImportOptionsObj importOptions,
                                   ImportTemplateCacheObject itco) throws CatalogException {
        String returnStatus = "";
        try {
            logger.log(Level.FINE, "Enter - importConfig: " + importConfig.getName());

            InputStream jsonStream =
                new ByteArrayInputStream(importStream.getBytes(Charset.forName("UTF-8")));
            com.fasterxml.jackson.core.JsonFactory jsonFactory = new JsonFactory();
            JsonParser jsonParser = jsonFactory.createParser(jsonStream);
            JSONHandler handler = new JSONHandler(importConfig, itco, importOptions);

            String msg = env.getMessageByLocale("catalog.batch.read", bsession);
            logger.log(Level.FINE,
                       "\n" + MessageHelper.formatMessage(msg, Calendar.getInstance().getTime()));
            returnStatus = handler.parse(jsonParser);
            logger.log(Level.FINE, "Exit");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "EXCEPTION: " + e.getMessage());
            Object[] vargs = {};
            throw new CatalogException("catalog.syncIn", "catalog.syncInXml.failed", vargs, e,
                                       bsession);
        }
        return returnStatus;
    }

  // SAX handler that collects record values and writes each record as a row through its insert statement
  private class XMLHandler extends DefaultHandler {

    private HashMap<String ,HashMap<String, String>> rowValues = null;
    private HashMap<String, TableColumnInfo> linkRelTableMap = null;
    private HashMap<String, Long>currentRecordNumMap = null;
    private HashMap<String, ICDNodeObj> lrICDNodeMap = null;
    private ImportOptionsObj importOptions = null;
    private HashMap<String, Blanguage> languageExtMap = null;
    private HashMap<String, ArrayList<String>> assocGroupMap = null;
    boolean  multiLangAttr = false;
    boolean shouldScan = false;        
    boolean shouldScanHtmlControlChars = false;        
    boolean shouldScanXmlInvalidChars = false;   

    /**
     * This holds only record tags, with the innermost open record on top.
     */
    private Stack<Object> parentStack = new Stack<>();
    private String characters="";
    private String currentAttrName = null;
    private String currentMultiLangAttrName = null;
    private String currentLanguage = null;

    private String currentRecordTag = null;
    private String currentParentRecordTag = null;

    private String ROOT_TAG = "Root";
    private String DATA_MODEL_TAG = "dataModel";
    private String CATEGORY_ATTRS_TAG = "dynamicAttr";

    private boolean abort = false;
    private boolean isRootElement = false;
    private boolean isDataModelElement = false;
    private boolean isAssociationGroup = false;
    private boolean isCategoryAttrs = false;

    private long jobId =0;
    private long rowsInserted=0;
    private long rowsProcessed=0;
    private long totalRowsInserted=0;
    private long accumProcessedSize=0;
    /**
     * This must parse as a positive int. It is the divisor for progress updates and a factor of
     * the batch size. A missing or non-numeric value makes the constructor throw
     * NumberFormatException.
     */
    private int numRowsPerCommit = Integer.parseInt(env.getConfig("dsn.syncData.rows.per.plt.commit"));

    private PrintWriter logFileWriter = null;
    private Connection conn = null;
    private PreparedStatement siroSt = null;
    private PreparedStatement historyUpdateSt = null;
      

    public XMLHandler(Connection conn, 
                      PreparedStatement historyUpdSt,
                      PreparedStatement siroSt,
                      Long jobId,
                      HashMap<String, ICDNodeObj> lrICDNodeMap,
                      HashMap<String, TableColumnInfo> linkRelTableMap,
                      PrintWriter logFileWriter,
                      ImportOptionsObj importOptions) {

      // A null jobId throws NullPointerException on unboxing.
      this.jobId = jobId;
      this.conn = conn;
      this.rowValues = new HashMap<>();
      this.lrICDNodeMap =  lrICDNodeMap;
      this.currentRecordNumMap = new HashMap<>();
      this.siroSt = siroSt;
      this.historyUpdateSt = historyUpdSt;
      this.linkRelTableMap   = linkRelTableMap;
      this.logFileWriter = logFileWriter;
      this.importOptions = importOptions;
      this.languageExtMap = DataCacheManager.getLanguageExtHash();
      this.assocGroupMap = initAssocGroupMap(lrICDNodeMap);

      this.shouldScanHtmlControlChars = importOptions.getShouldScanHtmlControlChars();
      this.shouldScanXmlInvalidChars = importOptions.getShouldScanXmlInvalidChars();
      if (shouldScanHtmlControlChars || shouldScanXmlInvalidChars) {
        shouldScan=true;
      }
    }

    private HashMap<String, ArrayList<String>> initAssocGroupMap(HashMap<String, ICDNodeObj> lrICDNodeMap) {
      HashMap<String, ArrayList<String>> retMap = new HashMap<>();
      if (lrICDNodeMap != null) {
        Iterator<String> iter = lrICDNodeMap.keySet().iterator();
        while (iter.hasNext()) {
          String key = iter.next();
          ICDNodeObj nodeObj = lrICDNodeMap.get(key);
          BimportConfigDetail icd = nodeObj.getIcd();
          Long profileId = icd.getBmasterRepository().getBprofile().getProfileId();
          List<BassocGroup> agList = null;
          // If the group lookup fails for a node, that node's key is left out of the map. The
          // outer bsession is read at the time of construction.
          try {
            agList = profileFacade.getAssocGroupList(profileId, bsession);
          }
          catch (Exception ex) {
          }
          if (agList != null) {
            ArrayList<String> agNameList = new ArrayList<String>();
            Iterator<BassocGroup> agIter = agList.iterator();
            while (agIter.hasNext()) {
              BassocGroup ag = agIter.next();
              agNameList.add(ag.getName());
            }
            retMap.put(key, agNameList);
          }
        }
        return retMap;
      }
      else {
        return retMap;
      }
    }
    private Long getRecordNum(String nodeName) {
      // This returns 0 for a tag that has not been seen yet, which the parent lookup reads as "no
      // parent".
      Long retValue = new Long(0);
      Long lastRecordNum = currentRecordNumMap.get(nodeName);
      if (lastRecordNum != null) {
        retValue=lastRecordNum;
      }
      return retValue;
    }
    /**
     * This is the number the next record of this tag will get, one past the last one used. It does
     * not store it.
     */
    private Long getNextRecordNum(String nodeName) {
      Long retValue = new Long(1);
      Long lastRecordNum = currentRecordNumMap.get(nodeName);
      if (lastRecordNum != null) {
        retValue=new Long(lastRecordNum.longValue() +1);
      }
      return retValue;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
       if(name.equalsIgnoreCase(DATA_MODEL_TAG)) {
         isDataModelElement = true;
         return;
       }
       if(name.equalsIgnoreCase(ROOT_TAG)) {
         isRootElement = true;
         return;
       }
       if(name.equalsIgnoreCase(CATEGORY_ATTRS_TAG)) {
         isCategoryAttrs = true;
         // There is one category-attribute map per record tag. It is replaced each time a
         // dynamicAttr element opens, so it must follow the record's start tag.
         rowValues.put(this.currentRecordTag+"_CategoryAttrs",new HashMap<String, String>());
         return;
       }
       // Everything inside dataModel is skipped here and in characters().
       if (!isDataModelElement) {
         ICDNodeObj aNode = lrICDNodeMap.get(name);
         if (aNode != null) {
           // Record numbers are counted per tag and start at 1, so the third <Item> gets 3.
           currentRecordNumMap.put(name, getNextRecordNum(name));
           currentRecordTag = name;
           parentStack.push(currentRecordTag);
           rowValues.put(name,new HashMap<String, String>());
         }
         else if (!multiLangAttr) {
           currentAttrName = name;
           int length = attributes.getLength();
           String attrName = null;
           String attrValue = null;
           for(int i = 0; i < length; i++) {
             attrName = attributes.getQName(i);
             attrValue = attributes.getValue(i);

             // Only mLang="1" starts multi-language mode. Until the attribute element closes,
             // child elements are read as language values rather than new attributes.
             if (attrName.equalsIgnoreCase("mLang" ) && attrValue.equals("1")){
               multiLangAttr = true;
               currentMultiLangAttrName = currentAttrName;  // save this in case there are repeats
            }
          }
         }
         else {
           currentAttrName = name;
           // Inside a multi-language attribute, the language is taken from the first XML attribute
           // of each child element, whatever its name.
           currentLanguage = attributes.getValue(0);
         }
         characters = "";
       }
    }

    private boolean isDefaultLanguage(String currentLanguage){
      boolean retVal = false;
      Blanguage lang = this.languageExtMap.get(currentLanguage);
      if (lang != null && lang.getDefaultInd() != null  && lang.getDefaultInd().intValue()==1)
        retVal=true;

      return retVal;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
       if(name.equals(DATA_MODEL_TAG)) {
         isDataModelElement = false;
         return;
       }
       if(name.equalsIgnoreCase(CATEGORY_ATTRS_TAG)) {
         isCategoryAttrs = false;
         return;
       }
       if(name.equals(ROOT_TAG)) {
         isRootElement = false;
         return;
       }

       if (!isDataModelElement) {

         if (!name.equals(currentRecordTag)) {
           HashMap<String, String>  thisRow = rowValues.get(currentRecordTag); 
           if(isCategoryAttrs) {
             thisRow = rowValues.get(currentRecordTag+"_CategoryAttrs");
           }
           if (multiLangAttr) {
              // MLangAttrs - the default language value goes into the plain column and every
              // language value also into a named column based on language, for instance
              // SHORT_DESCRIPTION
              // _ML_en_short_description
              // _ML_fr_short_description
              //
             if (!name.equalsIgnoreCase("value")) {
               // Any closing tag other than "value" ends multi-language mode; normally this is the
               // closing tag of the attribute itself. No value is stored for that tag.
               multiLangAttr = false;
               currentMultiLangAttrName = null;
             }
             else {
               // only the default language is set in the default position (for instance SHORT_DESCRIPTION)

               String key = currentMultiLangAttrName;
               // An extension missing from the language map, or one whose default indicator is not
               // 1, only reaches the _ML_ column.
               if (isDefaultLanguage(this.currentLanguage)){
                 addToRow(thisRow,key, characters);
               }
              // Every language value also goes into its own column. For example, language "fr" on
              // SHORT_DESCRIPTION gives the key "_ML_fr_SHORT_DESCRIPTION".
              String key2 = "_ML_"+currentLanguage+"_" + key;
              addToRow(thisRow,key2, characters);
             }
          }
          else {
            // repeat handled in addToRow method
            addToRow(thisRow,currentAttrName,characters); 
            
          }
         }
         else if (name.equals(currentRecordTag)) {
           // The pop must come before processXMLDataRow so that the top of the stack is the
           // enclosing record; its current number becomes this row's parent id. currentRecordTag
           // still names the closing record until it is reset below.
           parentStack.pop();
           Long currentRowNum = getRecordNum(currentRecordTag);
           processXMLDataRow(currentRowNum);
           currentRecordTag = getCurrentRecordTagFromParentStack();
           abort=false;
           try {
             abort = jobsFacade.checkAbortStatus(this.jobId );
           }
           catch(Exception ex){

           }
           // The abort status is checked after every record. Throwing stops the parse, and a
           // failed check counts as not aborted.
           if(abort) {
             throw new SAXException();
           }
         }
       }
    }
    private String getRepeatSeparator (TableColumnInfo tci){
      String retValue = null;
      if (tci.getRepeatableColNames() != null){
        if(this.multiLangAttr) {
          // While in multi-language mode, repeats are looked up by the saved attribute name. The
          // current element name is then "value".
          retValue=tci.getRepeatableColNames().get(currentMultiLangAttrName);
        }
        else {
          retValue=tci.getRepeatableColNames().get(currentAttrName);
        }
      }
      return retValue;
    }
    private void addToRow(HashMap<String, String>  thisRow,String key,  String value) {
        TableColumnInfo tci = this.linkRelTableMap.get(currentRecordTag);
        // Values for a record tag with no table info are dropped.
        if ( tci != null ) {  

          String repeatSeparator = getRepeatSeparator(tci);
          String currentValue="";
          if(repeatSeparator != null){
            currentValue = thisRow.get(key);
            if (currentValue != null && currentValue.length()>0) {
              // Repeats are joined with the configured separator, for example "a" then "b" with
              // "|" gives "a|b". An empty earlier value counts as absent, so there is no leading
              // separator.
              thisRow.put(key, currentValue+repeatSeparator+value);
            }
            else {
              thisRow.put(key, value);
            }
          }
          else {
            // With no separator the attribute is not repeatable, and a later occurrence replaces
            // the earlier one.
            thisRow.put(key, value);
          }
        }
    }

    private String getCurrentRecordTagFromParentStack() {

      if(!(parentStack.empty())) {
        return (String) parentStack.peek();
      }
      return null;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

      if (!isDataModelElement) {

        // SAX may split one text node over several calls, so the chunks are joined. The buffer is
        // cleared at each element start outside the data model.
        characters += new String(ch, start, length); 
      }
    }


    private String getParentTag(){

      String parentTag=null;
      if (parentStack.size()>0){
        parentTag = (String)parentStack.peek();
      }
      return parentTag;
    }

    private long getParentRecordNum(){
      long retValue = 0;;
      String parentTag = getParentTag();
      if (parentTag != null ){
        retValue = getRecordNum(parentTag);
      }
      return retValue;
    }

    /**
     * A null or empty map gives "", not null. Keys are written as element names as they stand, so
     * they must be valid XML names. Only values pass through XMLUtils.parseString. For example,
     * {COLOR=red} gives <root><COLOR>red</COLOR></root>.
     */
    private String composeDynamicAttrValues(HashMap<String, String> dynAttrValues)  throws Exception {
      StringBuffer retValue =  new StringBuffer();
      if(dynAttrValues != null && dynAttrValues.size() > 0) {
        retValue.append("<root>");
        for ( Map.Entry<String, String> entry : dynAttrValues.entrySet()) {
          retValue.append("<");
          retValue.append(entry.getKey());
          retValue.append(">");
          retValue.append(XMLUtils.parseString(entry.getValue()));
          retValue.append("</");
          retValue.append(entry.getKey());
          retValue.append(">");

        }
        retValue.append("</root>");
      }
      return retValue.toString();
    }
    private void setStatementParameters( long rowNum, TableColumnInfo tci) throws Exception  {
      PreparedStatement st = tci.getInsertStatement();

      HashMap<String, String>  thisRow = rowValues.get(currentRecordTag);
      HashMap<String, String > columnFnameNameMap = tci.getColumnFnameNameMap();
      HashMap<String, Long> columnNamePositionMap = tci.getColumnNamePositionMap();
      Iterator<String> colIter;
      String colName, fName, value;
      Long position;
      // The position map must hold "src1" and "src2", or the intValue call throws
      // NullPointerException. Every row gets src1 = 1 and src2 = 0.
      int src1Position = columnNamePositionMap.get("src1").intValue();
      int src2Position = columnNamePositionMap.get("src2").intValue();

      String dynAttrValues = null;
      if (tci.getHasDynamicAttrs()) {
        dynAttrValues = this.composeDynamicAttrValues(rowValues.get(currentRecordTag+"_CategoryAttrs"));
      }

      Long currentRowNum = getRecordNum(currentRecordTag);
      st.setLong(1,currentRowNum);

      // A top-level record has an empty stack, so getParentRecordNum returns 0 and the parent
      // column is set to NULL rather than 0.
      long parentId = getParentRecordNum();
      if (parentId > 0) {
        st.setLong(2, parentId);
      }
      else {
        st.setNull(2,java.sql.Types.BIGINT);
      }
     // src1, src2
      st.setLong(src1Position, 1);
      st.setLong(src2Position, 0);


      colIter = tci.getColumnNameList().iterator();

      while(colIter.hasNext()) {

        fName = colIter.next();

        if (!fName.equals("src1") && !fName.equals("src2")) {

          colName = columnFnameNameMap.get(fName);
          String srcColName = tci.getColFnameSourceNameMap().getIfPresent(fName);
          // The value is looked up by mapped column name first, then by source name. If both are
          // absent, an empty string is bound, never NULL.
          value = thisRow.get(colName);
          if (value == null) {
            value = thisRow.get(srcColName);
          }
          position = columnNamePositionMap.get(colName);
          if (value == null)
            value="";
          String scannedValue = value;
          // When either scan option is on, each value is replaced by its scanned form, and
          // stripped characters are logged with the old and new value.
          if(shouldScan) {
            HashMap<Long, String> invalidChars =  new HashMap<>();
            HashMap<String, String> cleanMap =  new HashMap<>();
            scannedValue=EPIMUtility.scanForInvalidChars(value,shouldScanHtmlControlChars, shouldScanXmlInvalidChars,invalidChars);
            if (invalidChars  !=null && invalidChars.size() > 0) {
              logger.log(Level.SEVERE, "Column "+colName+" has invalid characters - they have been stripped.  oldValue[ " + value + "]  newValue["+ scannedValue +"]");
            }
          }
          value = scannedValue;
          st.setString(position.intValue(), value);
        }
      }
      if(tci.getHasDynamicAttrs()) {
        position = columnNamePositionMap.get("DynamicAttrs");
        if (position != null) {
          if (dynAttrValues == null) {
            st.setNull(position.intValue(), java.sql.Types.NVARCHAR);
          }
          else {
            st.setString(position.intValue(), dynAttrValues);
          }
        }
      }
    }

    private void processXMLDataRow(long curRowNum) {

      PreparedStatement st;
      try{
        TableColumnInfo tci = linkRelTableMap.get(currentRecordTag);
        st = tci.getInsertStatement();
        rowsProcessed++;
        accumProcessedSize+=100;
        // Every numRowsPerCommit rows, the job history gets the running size, which grows by 100
        // per row. For example, with 500 rows per commit it is written as 50000, then 100000.
        if(rowsProcessed % numRowsPerCommit == 0) {
          historyUpdateSt.setLong(1, accumProcessedSize);

          historyUpdateSt.setLong(2, jobId);
          historyUpdateSt.execute();
          conn.commit();
        }
        try {
          setStatementParameters( curRowNum, tci);

          st.addBatch();
          rowsInserted++;
          tci.incrementRowsInserted();
          // Each table keeps its own counter, so each insert batch is sent on its own. For
          // example, 500 rows per commit sends a batch every 75000 rows of that table. Rows below
          // the threshold stay queued in the statement's batch, and a commit does not send them.
          if (tci.getRowsInserted() >= (numRowsPerCommit*150)) {
            st.executeBatch();
            conn.commit();
            tci.setRowsInserted(0L);
          }
        }
        catch(SQLException e){
          writeLog(logFileWriter, env.getMessage("jobs.facade.error.syncIn.pltLoadError1") + totalRowsInserted);
          writeLog(logFileWriter, env.getMessage("jobs.facade.error.syncIn.pltLoadError2") + e.getMessage());

        }
        // This commits after every row, whether or not the row's parameters were set.
        conn.commit();
      }
      catch(Exception ex){
      }
    }
  }    

  private class JSONHandler {

    private Connection conn = null;  

    private RepositoryItemFacade rif = RepositoryItemFacade.getNewInstance();
    private RepositoryDataFacade rdf = RepositoryDataFacade.getNewInstance();
    private RepositoryLinkFacade rlf = RepositoryLinkFacade.getNewInstance();
    private BimportConfig importConfig = null;
    private ImportOptionsObj importOptions = null;
    private CustomDbConnection customConnection = null;
    private HashMap<Long, ICDNodeObj> icdOrderMap = null;
    private HashMap<String, String> autoSequenceMap = null;
    private HashMap<String, JsonNode> nodeValuesMap = new HashMap<String, JsonNode>();
    private HashMap<String, String> langsToImportMap = null;
    private HashMap<String, ICDNodeObj> lrICDNodeMap = null;
    private HashMap<Long, String> autoGenColNameMap = null;
        /**
         * Node name to the record number currently being parsed for that node; child records read
         * their parent's number from here.
         */
        private HashMap <String, Long>currentRecordNumMap = null;
    private HashMap<String, Blanguage> languageExtMap = null;
    private HashMap<String, JsonNodeStatus> nodeStatusMap = new HashMap<String, JsonNodeStatus>();
    private HashMap<Long, BimportConfigDetail> icdIdIcdMap = null;
    private HashMap<String, TableColumnInfo> linkRelTableMap  = null;
    
    private String  rootNodeName = "";
    private String  defaultLangExt="en";

    private String currentAttrName = null;

    private String currentRecordTag = null;

    private long accumProcessedSize=0;

    private JsonNodeStatus rootNodeStatus = new JsonNodeStatus();
    private BmasterRepository rootRepository = null;

    Long damLinkRepoId = null;
    Long damLinkParentRepoId = null;
    String damLinkExtraWhere = null;
    String damLinkRepoIdFname = null;
    String damLinkRepoNameFname = null;
    String damLinkParentRepoName = null;

    private String linkTag = "l";
    private String recordTag = "r";
    private String codeSetTag = "c";
    private String senderUIDTag="Sender_UID";

    private String errSectionTag="e";
    private String dataSectionTag="d";
    private String stateSectionTag="t";
    private String catDataSectionTag="x";

    private boolean  useItemId = false;
    private String PK_1_TOKEN = "_PK1_";
    private String PK_2_TOKEN = "_PK2_";
    private String PK_3_TOKEN = "_PK3_";
    private String PK_4_TOKEN = "_PK4_";
    private String PK_5_TOKEN = "_PK5_";
    private long   PK_CACHE_SIZE = 5000000;
    Cache<String,String> pkCache = null;

    int numInserts=0;
    int numUpdates=0;

    PreparedStatement savedSetSt = null;      
    public JSONHandler(BimportConfig importConfig, 
                       ImportTemplateCacheObject itco, 
                       ImportOptionsObj importOptions) {

      CatalogSyncInEngine.logger.log(Level.FINE, "enter ");
      this.icdOrderMap = itco.getIcdOrderMap();
      this.icdIdIcdMap = itco.getIcdIdIcdMap();
      this.importConfig = importConfig;
      this.lrICDNodeMap = itco.getLrICDNodeMap();
      this.importOptions = importOptions;
      this.languageExtMap = DataCacheManager.getLanguageExtHash();
      this.autoSequenceMap = itco.getAutoSequenceMap();
      this.linkRelTableMap = itco.getLinkRelTableMap();
      this.langsToImportMap = new HashMap<>();
      this.autoGenColNameMap = itco.getAutoGenColNameMap();
      this.currentRecordNumMap = new HashMap<>();

      setupDAMLinkRepoInfo();

      try {
        BimportConfigDetail anIcd = getFirstImportConfigDetailToProcess(importConfig, this.icdOrderMap);
        this.rootRepository= anIcd.getBmasterRepository();
      }
      catch (Exception e) {
        // On failure rootRepository stays null and construction goes on.
        CatalogSyncInEngine.logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncInJson.error.invalidTemplate", bsession)); 
      }

      if (importOptions.getLanguageList()!= null && importOptions.getLanguageList().size()>0) {
        Iterator<String> iter = importOptions.getLanguageList().iterator();
        while (iter.hasNext()) {
          String ext = iter.next();
          langsToImportMap.put(ext, ext);
        }
      }
      // The default extension is always added, so "en" is imported even when the option's list
      // leaves it out.
      langsToImportMap.put(defaultLangExt, defaultLangExt); // always import default language

      this.useItemId = importOptions.getUseGivenItemIdForUpdate();
      // The cache is bounded at PK_CACHE_SIZE entries, so Caffeine evicts entries beyond
      // 5,000,000.
      pkCache = Caffeine.newBuilder().maximumSize(PK_CACHE_SIZE).initialCapacity(1000).build();

      CatalogSyncInEngine.logger.log(Level.FINE, "exit ");

    }


		/**
		 * Stamps both the parent repository id and name on the item. It does nothing unless DAM
		 * link setup found a parent.
		 */
		private void addDamLinkParentRepoId(HashMap<String, CustomFormatAttrValue> itemMap) throws Exception{
			if(damLinkParentRepoId!=null){
				CustomFormatAttrValue newCfav = new CustomFormatAttrValue(damLinkRepoIdFname, ""+damLinkParentRepoId.longValue() );
				itemMap.put(damLinkRepoIdFname, newCfav);
				CustomFormatAttrValue newCfav2 = new CustomFormatAttrValue(damLinkRepoNameFname, damLinkParentRepoName);
				itemMap.put(damLinkRepoNameFname, newCfav2);
			}
		}

		/**
		 * Records which repository holds DAM link items, and the parent repository id and name to
		 * use for them. If several nodes match, the last one wins.
		 */
		private void setupDAMLinkRepoInfo(){
			try{
				//determine the dam link item repo
				Iterator<Long> iter = icdOrderMap.keySet().iterator();  //keys are import order numbers
				while(iter.hasNext()){
					Long key = iter.next();
					ICDNodeObj node = icdOrderMap.get(key);
					BlinkRelationship lr = isDAMLinkRepo(node.getIcd(), null);
					if(lr!=null){
						Long parentIcdId = node.getLinkRelParentIcdMap().get(lr.getLinkRelationshipId());
						Long parentRepoId = findParentRepoId(icdOrderMap, parentIcdId);
						PubDamInfo damInfo = DAMInfoFacade.getInstance().getDamInfo(false);
						if(damInfo!=null){
							// Starts with " and " because it is appended after the primary key
							// conditions.
							damLinkExtraWhere=" and "+damInfo.getDamLinkAttrFNameRepoId()+"="+parentRepoId.longValue();
							damLinkRepoId = node.getIcd().getBmasterRepository().getMasterRepositoryId();
							damLinkParentRepoId = parentRepoId;
							damLinkRepoIdFname = damInfo.getDamLinkAttrFNameRepoId();
							damLinkRepoNameFname = damInfo.getDamLinkAttrFNameRepoName();
							damLinkParentRepoName = node.getParentRepoNameMap().get(lr.getLinkRelationshipId());
						}
					}
				}
			}catch(Exception e){}
		}

		private BimportConfigDetail getFirstImportConfigDetailToProcess(BimportConfig importConfig, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
			BimportConfigDetail icd = null;
			// Assumes a node with import order 1 exists.
			ICDNodeObj nodeObj = icdOrderMap.get(new Long(1));
			icd = nodeObj.icd;
			return icd;
		}

		private BimportConfigDetail getNextImportConfigDetailToProcess(Long icdId, HashMap<Long, ICDNodeObj> icdOrderMap) throws Exception {
			BimportConfigDetail retVal = null;
			logger.log(Level.FINE, "enter ");
			if(icdId!=null && icdOrderMap!=null){
				boolean found = false;
				Iterator<Long> iter = icdOrderMap.keySet().iterator();
				int foundNum = 0;
				while(iter.hasNext() && !found){
					Long num = iter.next();
					ICDNodeObj aNode = icdOrderMap.get(num);
					if(aNode.icd.getImportConfigDetailId().intValue() == icdId.intValue()){
						found = true;
						foundNum = num.intValue();
					}
				}
				// The next detail is the one at the following import order number. Null ends
				// processing.
				ICDNodeObj nodeObj = icdOrderMap.get(new Long(foundNum+1));
				if(nodeObj!=null){
					retVal = nodeObj.icd;
				}
			}
			logger.log(Level.FINE, "exit ");
			return retVal;
		}

		/**
		 * Builds a lookup by primary key, e.g. "SELECT ITEM_ID from B_SNAPSHOT_42 WHERE A =?  AND
		 * B =? ". Parameters must be bound in the order the key names iterate. The caller closes
		 * the statement.
		 */
		private PreparedStatement setupExistsStatement(TableColumnInfo tci, Long repoId, Connection conn) throws Exception{
			PreparedStatement existsSt = null;
			logger.log(Level.FINE, "Enter");
			String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+repoId+" WHERE ";
			Iterator<Long> pkIter = tci.getPriKeyNames().keySet().iterator();
			int i = 0;
			while(pkIter.hasNext()){
				i++;
				Long pkNum = pkIter.next();
				String fName = tci.getPriKeyNames().get(pkNum);
				if(i>1){
					sql = sql+" AND ";
				}
				sql = sql+fName+" =? ";
			}
			// For the DAM link repository, matches are also limited to the parent repository found
			// during setup.
			if(damLinkRepoId!=null && repoId.longValue()==damLinkRepoId.longValue()){
				sql = sql+damLinkExtraWhere;
			}
			
			existsSt = conn.prepareStatement(sql);
			logger.log(Level.FINE, "Exit: "+sql);
			return existsSt;
		}

		private PreparedStatement setupItemIdStatement(Long repoId, Connection conn) throws Exception{
			PreparedStatement existsSt = null;
			logger.log(Level.FINE, "Enter");
			String sql = "SELECT ITEM_ID from B_SNAPSHOT_"+repoId+" WHERE ITEM_ID = ?";
			existsSt = conn.prepareStatement(sql);
			logger.log(Level.FINE, "Exit: "+sql);
			return existsSt;
		}

		private void storeNodeRecords() throws Exception{
			PreparedStatement existsSt=null;
			PreparedStatement itemIdSt=null;
			boolean dynamicCleanup = false;
			boolean doCheckDynamicAttr = true;
			boolean bulkRuleValidation = true;
			logger.log(Level.FINE, "enter ");
			try{
				TableColumnInfo tci = null;
				Long repositoryId = null;
				MasterRepositoryObject mro = null;
				BaseCatalog bc = null;

				// A fixed amount is added per call, whatever the data size.
				accumProcessedSize=accumProcessedSize+100;  //add 100 bytes for now
				
				//use the get first, get next icd logic
				BimportConfigDetail anIcd = getFirstImportConfigDetailToProcess(importConfig, icdOrderMap);
				// Nodes are processed in import order 1, 2, 3 and so on. The loop ends when the
				// next order number has no entry.
				while(anIcd!=null){
					// An empty short name is stored as "this", so it matches the key used for the
					// node's values and status.
					if(anIcd.getShortName()==null || anIcd.getShortName().length()==0){
						anIcd.setShortName("this");
					}
					JsonNode jsonNode = nodeValuesMap.get(anIcd.getShortName());
					JsonNodeStatus ns = nodeStatusMap.get(anIcd.getShortName());
						
					if(jsonNode!=null && jsonNode.recordList!=null && jsonNode.recordList.size()>0){
						repositoryId = anIcd.getBmasterRepository().getMasterRepositoryId(); 
						
						
						//setup the bvalidator
						if(importOptions.getShouldValidateConcurrently()){
							mro = repositoryFacade.getMasterRepository(repositoryId, bsession);
							bc= CatalogFactory.getInstance().getCatalog(mro.getMasterRepository().getBprofile(), bsession);
						}

						String lrName = iUtil.getLinkRelName(anIcd, null, null);
						lrName = XMLUtils.getValidTagName(lrName);
						tci = linkRelTableMap.get(lrName);
						existsSt = setupExistsStatement(tci, repositoryId, conn);
						itemIdSt = setupItemIdStatement(repositoryId, conn);
											
						Iterator<String> iter = jsonNode.recordList.keySet().iterator(); //returns rowNum key in JsonNode recordList
						while(iter.hasNext()){
							String aRecKey = iter.next();
							JsonRecord aRec = jsonNode.recordList.get(aRecKey);
							//need to process: senderUID, itemId, status,
							logger.log(Level.FINE, "lrName: "+lrName);
							
							// Column prefix for this import level, e.g. import order 3 gives
							// "R3_".
							String levelStr = "R"+(anIcd.getImportOrderNum().intValue())+"_";
							MasterDetailObject mdo = RepositoryFacade.getInstance().getMasterDetail(repositoryId, bsession);
							//get master repository security
							List<BitemSecurity> itemSecurityList = securityFacade.getItemSecurityForRepositoryUser(repositoryId, bsession);
							
							doStore(aRec, anIcd, tci, levelStr, existsSt, itemIdSt, repositoryId, itemSecurityList, mdo);
							
							JsonRecordStatus rs = new JsonRecordStatus();
							if(aRec.adjustedRecId!=null){
								// adjustedRecId is the row number of the record this one was
								// merged into. It is used as the same decimal string key as in
								// recordList. That record's item id and status are reported, but
								// the sender id stays this record's own. A record merged into one
								// of an earlier root record, no longer in recordList, reports its
								// own.
								JsonRecord adjRec = jsonNode.recordList.get(aRec.adjustedRecId.longValue()+"");
								if(adjRec==null){
									adjRec = aRec;
								}
								rs.itemId = adjRec.thisItemId;
								rs.status = adjRec.statusMsg;
								rs.senderUID = aRec.senderUID;
							}else{
								rs.itemId = aRec.thisItemId;
								rs.status = aRec.statusMsg;
								rs.senderUID = aRec.senderUID;
							}
							// Needs a status entry with a non-null list for every node short name
							// that has records.
							ns.recordList.add(rs);
							
							//validate the rules if necessary
							if(importOptions.getShouldValidateConcurrently() && 
									aRec.thisCri!=null && aRec.adjustedRecId==null){
								bc.validateItem(aRec.thisCri, mdo, bulkRuleValidation, doCheckDynamicAttr, dynamicCleanup, false, bsession);    //false for valToMaster
							}
						}
						try{if(existsSt!=null) existsSt.close(); }catch(Exception ee){}
						try{if(itemIdSt!=null) itemIdSt.close(); }catch(Exception ee){}
					}
					anIcd = getNextImportConfigDetailToProcess(anIcd.getImportConfigDetailId(), icdOrderMap);
				}
				// Statements batched during storing are run only once every node is done, then
				// everything is committed together.
				if(savedSetSt!=null){
					executeBatchWithRetry(savedSetSt);
					savedSetSt.close();
					savedSetSt = constructSavedSetForUpdatesSt(conn);
				}
				conn.commit();
				
			}catch(Exception e){
				throw e;
			}
			finally{
				try{if(existsSt!=null) existsSt.close(); }catch(Exception ee){}
				try{if(itemIdSt!=null) itemIdSt.close(); }catch(Exception ee){}
			}
			logger.log(Level.FINE, "exit ");
		}

		private String adjustAutoSequence(String value, String colName, long rowNum, HashMap<String, String> autoSequenceMap, ArrayList<String> priKeyJoinToAutoGenList) throws Exception{
			logger.log(Level.FINE, "enter ");
			String retValue = value;
			// An empty value in an auto-sequence column gets a "NULL" plus row number placeholder,
			// so the row still has a distinct key.
			if(autoSequenceMap.containsKey(colName)){
				if(retValue==null || retValue.length()==0){
					retValue = "NULL"+rowNum;
				}
			}
			//if we are not autogen column, then check if we are pri key join to autogen column
			else if(retValue==null || retValue.length()==0){
				if(priKeyJoinToAutoGenList!=null && priKeyJoinToAutoGenList.size()>0){
					String justFname = colName.substring(3); //R1_ABC -> ABC
					if(priKeyJoinToAutoGenList.contains(justFname)){
						retValue = "NULL"+rowNum;
					}
				}
			}
			logger.log(Level.FINE, "exit: "+retValue);
			return retValue;
		}

		private boolean isNullSequenceColumn(HashMap<String, HashMap<String, String>> rowValues, TableColumnInfo tci, Long repoId) throws Exception{
			boolean retVal = false;
			String data = null;
			logger.log(Level.FINE, "enter ");
			if(autoGenColNameMap!=null && autoGenColNameMap.size()>0){
				String pkName = autoGenColNameMap.get(repoId);
				if(pkName!=null){
					String attrName = tci.getColumnFnameNameMap().get(pkName);
					if(attrName!=null){
						HashMap<String, String> attrValues = rowValues.get(attrName);
						if(attrValues!=null){
							data = attrValues.get(defaultLangExt);
						}
					}
				}
			}
			if(data==null || data.trim().length()==0){
				retVal = true;
			}
			logger.log(Level.FINE, "exit: "+retVal);
			return retVal;
		}

		private boolean sequenceIsPriKey(TableColumnInfo tci, Long repoId){
			boolean retVal = false;
			logger.log(Level.FINE, "enter ");
			int numPkeys = tci.getPriKeyNames().size();
			if(numPkeys==1){
				String pkFName = tci.getPriKeyNames().get(new Long(1));
				String autoGenFName = autoGenColNameMap.get(repoId);
				if(pkFName.equals(autoGenFName)){
					retVal = true;
				}
			}
			logger.log(Level.FINE, "exit: "+retVal);
			return retVal;
		}

		/**
		 * Decides whether a record is the first with its key in this import. The key is the config
		 * detail id followed by each primary key value, each value preceded by its position token,
		 * e.g. detail 12 with values A and B gives "12" + PK_1_TOKEN + "A" + PK_2_TOKEN + "B". A
		 * repeat key returns false and appends the first record's row number to keyRowNum.
		 */
		private boolean isNewRowCache(BimportConfigDetail anIcd, TableColumnInfo tci, JsonRecord aRec, long rowNum, HashMap<String, String> autoSequenceMap, String levelStr, Cache<String, String> pkCache,
				HashMap<Long, Long> priKeySourceColMap, StringBuffer keyRowNum) throws Exception{
			Long icdId = anIcd.getImportConfigDetailId();
			boolean isNew = true;
			String value = null;
			boolean allNullValues = true;
			Long thisItemId = aRec.thisItemId;
			HashMap<String, HashMap<String, String>> rowValues = aRec.recordValues;
			
			logger.log(Level.FINE, "enter ");
			String thisPkeyValue = icdId.longValue()+"";
			
			// With item ids in use and one supplied, the key is the item id alone and the key
			// columns are not read.
			if(!useItemId || thisItemId==null){
				int numPkeys = tci.getPriKeyNames().size();
				for(int i=1; i<=numPkeys; i++){
					Long key = new Long(i);
					String pkName = tci.getPriKeyNames().get(key);
					String attrName = tci.getColumnFnameNameMap().get(pkName);
					if(attrName!=null){
						HashMap<String, String> attrValues = rowValues.get(attrName);
						if(attrValues!=null){
							value = attrValues.get(defaultLangExt);
							value = adjustAutoSequence(value, levelStr+pkName, rowNum+1, autoSequenceMap, tci.getPriKeyJoinToAutoGenList());
							//here check if we need to join value for pri keys...
							if((value==null||value.length()==0) && 
									(tci.getPriKeyJoinColList()!=null && tci.getPriKeyJoinColList().contains(pkName))){
								//then we need to do the join by the source parent table value...
								//then update attrValues
								value = getParentJoinValue(anIcd.getShortName(), tci, aRec.parentRecIdMap, pkName);
								// The value from the parent is written back into the row, so it is
								// also used when the record is stored.
								attrValues.put(defaultLangExt, value);
							}
						}else{
							//FOR THE SEQUENCE... AUTOGEN
							value = adjustAutoSequence("", levelStr+pkName, rowNum+1, autoSequenceMap, tci.getPriKeyJoinToAutoGenList());
						}
					}
					thisPkeyValue = thisPkeyValue + getPKToken(key) +value;
					logger.log(Level.FINE,"thisPkeyValue: "+thisPkeyValue);
					if(value!=null && value.length()>0){
						allNullValues = false;
					}
				}
			}else{
				thisPkeyValue = thisPkeyValue + PK_1_TOKEN +thisItemId.longValue();
				allNullValues = false;
			}

			// A record whose key values are all empty is neither new nor a duplicate. It gets only
			// an error status.
			if(allNullValues){
				isNew = false;
				aRec.statusMsg = "ERROR: NULL primary key(s) supplied";
			}else{
				String existingValue = pkCache.getIfPresent(thisPkeyValue);  
				if(existingValue!=null){
					isNew = false;
					keyRowNum.append(existingValue);
				}else{
					// Only the first record with a given key is cached, with its own row number.
					// Later records with that key point back to it.
					pkCache.put(thisPkeyValue, ""+rowNum);
				}
			}
			logger.log(Level.FINE, "exit ");
			return isNew;
		}

		/**
		 * Position numbers outside 1 to 5 get an empty token.
		 */
		private String getPKToken(Long pkNum){
			String retVal = "";
			if(pkNum.intValue()==1){
				retVal = PK_1_TOKEN;
			}else if(pkNum.intValue()==2){
				retVal = PK_2_TOKEN;
			}else if(pkNum.intValue()==3){
				retVal = PK_3_TOKEN;
			}else if(pkNum.intValue()==4){
				retVal = PK_4_TOKEN;
			}else if(pkNum.intValue()==5){
				retVal = PK_5_TOKEN;
			}
			return retVal;
		}

		 /**
		  * Returns the parent's value for one child join column, read in the default language.
		  * Only the first link relationship this node is a child in is considered, and the first
		  * join column whose child name matches, ignoring case, wins. Returns "" when the node,
		  * the relationship or the parent record is not found.
		  */
		 private String getParentJoinValue(String nodeName, TableColumnInfo tci, HashMap<String, String> parentRecIdMap, String childJoinColFname) throws Exception{
			 String retValue = "";
			 
			 logger.log(Level.FINE,"enter ");
			 
			 BimportConfigDetail parentIcd = null;
			 ICDNodeObj thisNodeObj = lrICDNodeMap.get(nodeName);
			 if(thisNodeObj != null){
				 ArrayList<Long> lrListIamChildIn = thisNodeObj.getIAmChildinLRList();
				 if(lrListIamChildIn != null && lrListIamChildIn.size() > 0){
					 Long lrId = lrListIamChildIn.iterator().next();
					 BlinkRelationship lr = rlf.getLinkRelationship(lrId, bsession);
					 Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
					 ArrayList<ICDNodeJoinCol> joinColList = (ArrayList)thisNodeObj.getJoinColsMap().get(parentRepoId);
					 Iterator<ICDNodeJoinCol> iter = joinColList.iterator();
					 boolean found = false;
					 while(iter.hasNext() && !found){
						 ICDNodeJoinCol jCol = iter.next();
						 if(jCol.getChildJoinColFname().equalsIgnoreCase(childJoinColFname)){
							 found = true;
							 Long parentIcdId = thisNodeObj.getLinkRelParentIcdMap().get(jCol.getLinkRelId());
							 parentIcd = icdIdIcdMap.get(parentIcdId);
							 String lrName = parentIcd.getShortName();
							 JsonNode parentNode = nodeValuesMap.get(lrName);
							 if(parentNode != null &&  parentNode.recordList != null){
								 // parentRecIdMap is keyed by the parent node's short name and
								 // holds the record id of the parent record this record was nested
								 // under.
								 JsonRecord parentRec = parentNode.recordList.get(parentRecIdMap.get(lrName));
								 // A parent that duplicated an earlier key was never stored, so
								 // its values are read from the record it was merged into.
								 if(parentRec.adjustedRecId != null){
									 parentRec = parentNode.recordList.get("" + parentRec.adjustedRecId);
								 }
								 TableColumnInfo parentTci = linkRelTableMap.get(lrName);
								 String parentAttrName = parentTci.getColumnFnameNameMap().get(jCol.getParentJoinColFname());
								 HashMap<String, String> parentAttrValues = parentRec.recordValues.get(parentAttrName);
								 retValue = parentAttrValues.get(defaultLangExt);
								 logger.log(Level.FINE,"parentAttrName: " + parentAttrName + " parentValue: " + retValue);
							 }
						 }
					 }
				 }
			 }
			 logger.log(Level.FINE,"exit ");
			 
			 return retValue;
		 }

		 /**
		  * Does not record the number it returns. It gives 1 when the node has no number yet,
		  * otherwise the last one plus 1, so 4 gives 5.
		  */
		 private Long getNextRecordNum(String nodeName){
			 Long retValue = new Long(1);
			 Long lastRecordNum = currentRecordNumMap.get(nodeName);
			 if(lastRecordNum != null){
				 retValue = new Long(lastRecordNum + 1);
			 }
			 return retValue;
		 }

		 /**
		  * Copies every join column value from the already stored parent item into the child's
		  * item map and its record values. Parents must therefore be stored before their children.
		  * A parent that has no stored item yet, or whose value is null or empty, leaves the child
		  * column as it was.
		  */
		 private void fillInParentJoinConditionValues(String nodeName, TableColumnInfo tci, HashMap<String, CustomFormatAttrValue> itemMap, JsonRecord aRec) throws Exception{
			 logger.log(Level.FINE,"enter ");
			 HashMap<String, String> parentRecIdMap = aRec.parentRecIdMap;
			 
			 BimportConfigDetail parentIcd = null;
			 ICDNodeObj thisNodeObj = lrICDNodeMap.get(nodeName);
			 if(thisNodeObj != null){
				 ArrayList<Long> lrListIamChildIn = thisNodeObj.getIAmChildinLRList();
				 if(lrListIamChildIn != null && lrListIamChildIn.size() > 0){
					 Long lrId = lrListIamChildIn.iterator().next();
					 BlinkRelationship lr = rlf.getLinkRelationship(lrId, bsession);
					 Long parentRepoId = lr.getBmasterRepository().getMasterRepositoryId();
					 ArrayList<ICDNodeJoinCol> joinColList = (ArrayList)thisNodeObj.getJoinColsMap().get(parentRepoId);
					 Iterator<ICDNodeJoinCol> iter = joinColList.iterator();
					 while(iter.hasNext()){
						 ICDNodeJoinCol jCol = iter.next();
						 Long parentIcdId = thisNodeObj.getLinkRelParentIcdMap().get(jCol.getLinkRelId());
						 parentIcd = icdIdIcdMap.get(parentIcdId);
						 String lrName = parentIcd.getShortName();
						 JsonNode parentNode = nodeValuesMap.get(lrName);
						 if(parentNode != null &&  parentNode.recordList != null){
							 JsonRecord parentRec = parentNode.recordList.get(parentRecIdMap.get(lrName));
							 if(parentRec != null && parentRec.adjustedRecId != null){
								 parentRec = parentNode.recordList.get("" + parentRec.adjustedRecId);
							 }
							 if(parentRec != null && parentRec.thisCri != null){
								 CustomFormatAttrValue parentCfav = parentRec.thisCri.getItemMap().get(jCol.getParentJoinColFname());
								 if(parentCfav != null){
									 String parentValue = parentCfav.getValue();
									 logger.log(Level.FINE,"parentAttrName: " + jCol.getParentJoinColFname() + " parentValue: " + parentValue);
									 if(parentValue != null && parentValue.length() > 0){
										 CustomFormatAttrValue cfav = new CustomFormatAttrValue(jCol.getChildJoinColFname(), parentValue);
										 itemMap.put(jCol.getChildJoinColFname(),cfav);
										 TableColumnInfo parentTci = linkRelTableMap.get(lrName);
										 // The child column is looked up in the parent's column
										 // map first. If it is not there, the format attribute's
										 // restricted name is used, and if neither resolves, only
										 // the item map gets the value.
										 String childAttrName = parentTci.getColumnFnameNameMap().get(jCol.getChildJoinColFname());
										 if(childAttrName == null){
											 BformatAttr fa = fmtAttrManager.getFormatAttrObj(jCol.getChildJoinColFname());
											 if(fa != null){
												 childAttrName = fa.getRestrictedName();
											 }
										 }
										 if(childAttrName != null){
											 HashMap<String, String> recValMap = new HashMap<String, String>();
											 recValMap.put(defaultLangExt, cfav.getValue());
											 aRec.recordValues.put(childAttrName, recValMap);
										 }
									 }
								 }
							 }
						 }
					 }
				 }
			 }
			 logger.log(Level.FINE,"exit ");
		 }

		 private void setJoinConditionValues(String nodeName, HashMap<String, CustomFormatAttrValue> itemMap, JsonRecord aRec, TableColumnInfo tci) throws Exception{
			 logger.log(Level.FINE,"enter ");
			 
			 ICDNodeObj thisNodeObj = lrICDNodeMap.get(nodeName);
			 if(thisNodeObj != null){
				 ArrayList<Long> lrListIamParentIn = thisNodeObj.getIAmParentinLRList();
				 if(lrListIamParentIn != null && lrListIamParentIn.size() > 0){
					 String fName = thisNodeObj.getAutoGenFname();
					 if(fName != null){
						 CustomFormatAttrValue cfav = itemMap.get(fName);
						 String attrName = tci.getColumnFnameNameMap().get(fName);
						 HashMap<String, String> recValMap = new HashMap<String, String>();
						 recValMap.put(defaultLangExt, cfav.getValue());
						 aRec.recordValues.put(attrName, recValMap);
					 }
				 }
			 }
			 logger.log(Level.FINE,"exit ");
		 }

		private CustomRepositoryItem createItem(Long jobId, long rowNum, 
				MasterDetailObject mdo, TableColumnInfo tci, 
				JsonRecord aRec, RepositoryItemFacade repositoryItemFacade,
				Long repoId, Bsession bsession,  int orderLevel,
				List<BitemSecurity> itemSecurityList, String nodeName) throws Exception{

			logger.log(Level.FINE,"enter");

				/////////////////// store the item //////////////////////
				CustomRepositoryItem item = new CustomRepositoryItem();
				item.setPerformDuplicateItemCheck(false);
				item.setIsMasterRepItem(true);
				// The import record number is kept as the item's plt item id.
				item.setPltItemId(new Long(rowNum));
				item.setRepositoryId(repoId);
				item.setHasErrorInd(new Long(0));
				item.setIsDuplicate(new Long(0));
				item.setRecordState(new Long(1L));
				item.setMessageId("");
				item.setProductionState(new Long(0));
				item.setStateUpdateMsg("");
				item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
				item.setWorkflowState(new Long(0));
				item.setSyncAction(new Long(0));
				item.setTransactionId("");
				item.setFromSyncInAction(true);
				
				item.setMasterDetailObject(mdo);
				
				item.setRecordState(new Long(1L));
				
				//Build the item map from the import row values             
				HashMap<String, CustomFormatAttrValue> itemMap = new HashMap<String, CustomFormatAttrValue>();
				setItemMapValues(itemMap, tci, aRec, nodeName);
				
				//make sure the sequence attribute is present in the item map of a new item
				if(mdo.getSequenceFmtAttr() != null){
					BformatAttr seqFa = mdo.getSequenceFmtAttr();
					String faToFind = "F_" + seqFa.getFormatAttrId().longValue();
					CustomFormatAttrValue formatAttrValue = itemMap.get(faToFind);
					if (formatAttrValue == null) {
						formatAttrValue = new CustomFormatAttrValue(faToFind, null);
						itemMap.put(faToFind, formatAttrValue);
					}
				}
               
                addDamLinkParentRepoId(itemMap);
                
				item.setItemMap(itemMap);
				item.setCreatedBy(new Integer(1));
				item.setCreatedByLogin("system");
				item.setSecurityContextValue(new Long(0));
				item.setFromSyncInAction(true);
				boolean allowEventHandler = importOptions.getShouldAllowExternalTriggers();
				String mediaZipFileName = null;
				
				boolean needToRetrieveItemSecurityList = false;
				item = repositoryItemFacade.storeItem(item, false, allowEventHandler, mediaZipFileName, 
						itemSecurityList, needToRetrieveItemSecurityList, bsession,false);

				logger.log(Level.FINE,"exit ");
				return item;
		}

		private CustomRepositoryItem updateItem(Long itemId, Long jobId,
				Long repoId, long rowNum, MasterDetailObject mdo,
				TableColumnInfo tci, JsonRecord aRec,
				RepositoryItemFacade rif, RepositoryDataFacade rdf,
				Bsession bsession, int orderLevel, 
				List<BitemSecurity> itemSecurityList, String nodeName) throws Exception{

			logger.log(Level.FINE,"enter");

				// The existing item is loaded first, so attributes and languages absent from the
				// record keep their stored values and only the supplied ones are overwritten.
				CustomRepositoryItem item = rdf.getItem(itemId, repoId, bsession);
				HashMap<String, CustomFormatAttrValue> itemMap = item.getItemMap();
				
				item.setPerformDuplicateItemCheck(false);
				item.setIsMasterRepItem(true);
				item.setRepositoryId(repoId);
				item.setItemId(itemId);
				item.setJobId(jobId);
				item.setPltItemId(new Long(rowNum));
				item.setHasErrorInd(new Long(0));
				item.setIsDuplicate(new Long(0));
				// Record state 2 marks an update, while createItem uses 1 for a new item.
				item.setRecordState(new Long(2L));
				item.setMessageId("");
				item.setProductionState(new Long(0));
				item.setStateUpdateMsg("");
				item.setStateUpdateTime(new Timestamp(System.currentTimeMillis()));
				item.setWorkflowState(new Long(0));
				item.setSyncAction(new Long(0));
				item.setTransactionId("");
				item.setFromSyncInAction(true);
				
				item.setMasterDetailObject(mdo);
				
				//Build the item map from the import row values             
				setItemMapValues(itemMap, tci, aRec, nodeName);
				addDamLinkParentRepoId(itemMap);

				item.setItemMap(itemMap);
				item.setCreatedBy(new Integer(1));
				item.setCreatedByLogin("system");
				item.setSecurityContextValue(new Long(0));
                item.setFromSyncInAction(true);
				boolean allowEventHandler = importOptions.getShouldAllowExternalTriggers();
				String mediaZipFileName = null;
				
				boolean needToRetrieveItemSecurityList = false;
				item = rif.storeItem(item, false, allowEventHandler, mediaZipFileName, 
						itemSecurityList, needToRetrieveItemSecurityList, bsession,false);
				logger.log(Level.FINE,"exit ");
			return item;
		}

		private void doStore(JsonRecord aRec, BimportConfigDetail anIcd, TableColumnInfo tci, String levelStr, PreparedStatement existsSt, PreparedStatement itemIdSt, Long repoId, 
				List<BitemSecurity> itemSecurityList, MasterDetailObject mdo) throws Exception{

			StringBuffer keyRowNum = new StringBuffer();
			boolean isInsert = true;
			Long itemId = null;
			String status = "OK";
			
			logger.log(Level.FINE,"enter ");
			
			if(isNewRowCache(anIcd, tci, aRec,aRec.thisRecId, autoSequenceMap, levelStr, pkCache, null, keyRowNum)){

				// With item ids in use, a record without one falls back to the key lookup. A
				// record with one must match an existing item, or it is skipped with an error
				// status and nothing is stored.
				if(useItemId){
					if(aRec.thisItemId == null){
						isInsert = true;
						itemId = determineIfInsert(aRec.recordValues, existsSt, tci, mdo.getSequenceFmtAttr());
						if(itemId != null){
							isInsert = false;
						}
					}else{
						itemId = determineIfValidItemId(aRec, itemIdSt);
						if(itemId == null){
							aRec.statusMsg = "ERROR: Invalid Item_ID supplied";
							return;
						}else{
							isInsert = false;	
						}
					}
				}else{
					// A null sequence value on a sequence primary key cannot match an existing
					// row, so the lookup is skipped and a new item is created.
					if(isNullSequenceColumn(aRec.recordValues, tci, repoId) && sequenceIsPriKey(tci, repoId)){
						// nothing to do ...its an insert
						 isInsert = true;
					}else{
						itemId = determineIfInsert(aRec.recordValues, existsSt, tci, mdo.getSequenceFmtAttr());
						if(itemId != null){
							isInsert = false;
						}
					}
				}

				if(!isInsert && itemId != null){
					CustomRepositoryItem thisItem = new CustomRepositoryItem();
					// A failed store does not stop the import. The blank item created above is
					// kept, and the exception message becomes the record's status, for example
					// "Update: " followed by the message instead of "Update: OK".
					try{
						thisItem =  updateItem(itemId, null, 
								repoId, aRec.thisRecId, mdo, tci,
								aRec, rif, rdf, bsession, 0, itemSecurityList, anIcd.getShortName());
					}catch(Exception e){
						status = e.getMessage();
					}
					aRec.thisCri = thisItem;
					aRec.thisItemId = thisItem.getItemId();
					aRec.statusMsg = "Update: " + status;
					setJoinConditionValues(anIcd.getShortName(), thisItem.getItemMap(), aRec, tci);
					tci.incrementRowsInserted();
					numUpdates++;
				}else{
					CustomRepositoryItem thisItem = new CustomRepositoryItem();
					try{
						thisItem = createItem(null, aRec.thisRecId, 
								mdo,  tci, aRec, rif, 
								repoId, bsession,  0,
								itemSecurityList, anIcd.getShortName());
					}catch(Exception e){
						status = e.getMessage();
					}
					
					aRec.thisCri = thisItem;
					aRec.thisItemId = thisItem.getItemId();
					aRec.statusMsg = "Insert: " + status;
					setJoinConditionValues(anIcd.getShortName(), thisItem.getItemMap(), aRec, tci);					
					tci.incrementRowsInserted();
					numInserts++;
				}
				
				// The saved set id and the item id are each bound twice, at positions 1 and 3 and
				// at positions 2 and 4, so the statement must use exactly four parameters in that
				// order. Rows are only batched here, and executing the batch is left to the
				// caller.
				if(savedSetSt != null){
					savedSetSt.setLong(1, importOptions.getSavedSetId());
					savedSetSt.setLong(2, aRec.thisItemId);
					savedSetSt.setLong(3, importOptions.getSavedSetId());
					savedSetSt.setLong(4, aRec.thisItemId);
					savedSetSt.addBatch();
				}
			}else{
				if(keyRowNum.length() > 0){
					// keyRowNum is only filled with digits by isNewRowCache, so the parse is
					// guarded by the length check alone.
					aRec.adjustedRecId = new Long(keyRowNum.toString());
				}
			}
			logger.log(Level.FINE,"exit ");
		}

		private ArrayList<CustomFormatAttrValue> setItemMapAttrValue(HashMap<String, HashMap<String, String>> rowValues, String attrName, String fName) throws Exception{

			ArrayList<CustomFormatAttrValue> cfavList = new ArrayList<CustomFormatAttrValue>();
			logger.log(Level.FINE,"enter attrName: " + attrName + ", fName: " + fName);

			HashMap<String, String>attrValues = rowValues.get(attrName);
			// Only languages chosen for import are taken, and a language missing from the record
			// adds nothing. The default language uses the bare field name, while others get a
			// suffix, so F_12 in fr becomes F_12_fr.
			Iterator<String> langIter = langsToImportMap.keySet().iterator();
			while(langIter.hasNext()){
				String ext = langIter.next();
				
				if(attrValues.containsKey(ext)){
					String value = attrValues.get(ext);
					// A null value and the clear-text marker are both stored as "", which clears
					// the attribute.
					if(value == null){
						value = "";
					}

					if(isClearText(value)){
						value = "";
					}
                    String fNameLang = fName;
					if(!ext.equalsIgnoreCase(defaultLangExt)){
					   fNameLang = fName + "_" + ext;
					}
					logger.log(Level.FINE,"adding CFAV: " + fNameLang + ", value: " + value);

					CustomFormatAttrValue cfav = new CustomFormatAttrValue(fNameLang, value);
					cfavList.add(cfav);
				}
			}
		    logger.log(Level.FINE,"exit ");

			return cfavList;
		}

		private void setItemMapValues(HashMap<String, CustomFormatAttrValue> itemMap, TableColumnInfo tci, JsonRecord aRec, String nodeName) throws Exception{

			logger.log(Level.FINE,"enter ");
            
			HashMap<String, HashMap<String, String>> rowValues = aRec.recordValues;
			String fName = null;
			Iterator<String> dataIter = rowValues.keySet().iterator();
			while(dataIter.hasNext()){
				fName = null;
				String attrName = dataIter.next();
				fName = tci.getColumnNameFnameMap().get(attrName);
				// A name not in the table's column map is accepted only if it resolves to a
				// category attribute in the profile, and it is then stored as F_ followed by the
				// format attribute id. Any other unknown name is dropped.
				if(fName == null){

					// see if it is a category 
					BformatAttr fAttr = fmtAttrManager.getFormatAttrObjByRestrictedName(tci.getProfileId(), attrName);
					if(fAttr != null && isCategoryAttr(fAttr)){
						fName = "F_" + fAttr.getFormatAttrId().longValue();
					}
				}
				
				if(fName != null){
					ArrayList<CustomFormatAttrValue> cfavList = setItemMapAttrValue(rowValues, attrName, fName);
					if(cfavList != null && cfavList.size() > 0){
						Iterator<CustomFormatAttrValue> cfavIter = cfavList.iterator();
						while(cfavIter.hasNext()){
							CustomFormatAttrValue cfav = cfavIter.next();
							itemMap.put(cfav.getName(), cfav);
						}
					}
				}
			}

			// Parent join values are filled in last, so they overwrite any value the record itself
			// gave for those columns.
			this.fillInParentJoinConditionValues(nodeName, tci, itemMap, aRec);
		    logger.log(Level.FINE,"exit ");
		}

		private boolean isCategoryAttr(BformatAttr fAttr) throws Exception{
			boolean retValue = false;
			// Dynamic attributes (indicator 1) and non-static ones (indicator 0) count as category
			// attributes. A null indicator counts as neither.
			if(fAttr.getDynAttrInd() != null && fAttr.getDynAttrInd().intValue() == 1){
				retValue = true;
			}else if(fAttr.getStaticInd() != null && fAttr.getStaticInd().intValue() == 0){
				retValue = true;
			}

			return retValue;
		}

        /**
         * thisItemId must be non-null. The caller owns itemIdSt and only the result set is closed
         * here. Returns the first column of the first row, or null when no row matches.
         */
        private Long determineIfValidItemId(JsonRecord aRec, PreparedStatement itemIdSt) throws Exception {
            Long itemId = null;
            ResultSet rs = null;
            logger.log(Level.FINE, "enter ");
            try {
                setLongOrNull(itemIdSt, new Long(1), aRec.thisItemId.toString());
                rs = itemIdSt.executeQuery();
                if (rs.next()){
                    long id = rs.getLong(1);
                    //if an item id already exists, we should use it for this record, or change the unique id if the user specifies new
                    itemId = new Long(id);
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                if (rs != null ) {
                    try { rs.close();} catch (Exception e) {};
                }
            }
            logger.log(Level.FINE, "exit ");
            return itemId;
        }

        /**
         * Binds each primary key column at positions 1..n, reading getPriKeyNames by Long
         * position. Values come only from the defaultLangExt language. Returns the matching item
         * id, or null when no row matches.
         */
        private Long determineIfInsert(HashMap <String, HashMap<String, String> > rowValues, PreparedStatement existsSt, TableColumnInfo tci, BformatAttr seqFmtAttr)  throws Exception {
            Long itemId = null;
            ResultSet rs = null;
            logger.log(Level.FINE, "enter ");
            try {
                int numPkeys = tci.getPriKeyNames().size();
                for (int i=1; i<=numPkeys; ++i) {

                    Long key = new Long(i);
                    String pkName = tci.getPriKeyNames().get(key);
                    String attrName = tci.getColumnFnameNameMap().get(pkName);
                    HashMap <String, String> attrValues = rowValues.get(attrName);
                    if (seqFmtAttr != null) {
                        // Column name of the sequence attribute, e.g. format attr id 42 gives
                        // "F_42".
                        String seqFmtAttrFname = "F_" +seqFmtAttr.getFormatAttrId().longValue();
                        // A missing value for the sequence key column returns null before any
                        // query runs, so the record is handled as a new item.
                        if (seqFmtAttrFname.equals(pkName) && attrValues == null) {
                            //user needs to specify empty new unique id value to indicate an insert  - it's a user error, return null id
                            return itemId;
                        }
                    }
                    String value = attrValues.get(defaultLangExt);
                    String dataType = fmtAttrManager.getFormatAttrDataType(pkName);
                    logger.log(Level.FINE, "attrName: "+attrName+" value: "+value+" dataType: "+dataType);
                    // BIGINT and INTEGER keys are bound as numbers; every other type is bound as
                    // text.
                    if (dataType.equals("BIGINT") || dataType.equals("INTEGER")) {
                        setLongOrNull(existsSt, key, value);
                    } else {
                        setStringOrNull(existsSt,key, value);
                    }

                }
                rs = existsSt.executeQuery();
                if (rs.next()){
                    long id = rs.getLong(1);
                    //if an item id already exists, we should use it for this record, or change the unique id if the user specifies new
                    itemId = new Long(id);
                }
            } catch (Exception e) {
                throw e;
            }
            finally {
                if (rs != null ) {
                    try { rs.close();} catch (Exception e) {};
                }
            }
            logger.log(Level.FINE, "exit ");
            return itemId;
        }

        /**
         * A blank or null value binds -5, not SQL NULL, so the query compares the column against
         * -5. A non-numeric value throws NumberFormatException.
         */
        private void setLongOrNull(PreparedStatement st, Long position, String value) throws Exception {
            if (value != null &&  value.trim().length() != 0) {
                Long val = new Long(value);
                st.setLong(position.intValue(), val.longValue());
            } else {
                st.setLong(position.intValue(), -5);
            }
        }

        /**
         * Whitespace-only counts as empty and binds SQL NULL; any other value is bound untrimmed.
         */
        private void setStringOrNull(PreparedStatement st, Long position, String value) throws Exception {
            if (value != null && value.trim().length() != 0) {
                st.setString(position.intValue(),  value);
            } else {
                st.setNull(position.intValue(), java.sql.Types.VARCHAR);
            }
        }

        /**
         * Returns {"node":[statuses],...} with one key per node seen. Key order follows HashMap
         * iteration, so it is unspecified.
         */
        public String parse(JsonParser jsonParser) throws Exception {
            StringBuffer jsonStatus = new StringBuffer();
            logger.log(Level.FINE, "enter ");
            try {
                customConnection = new CustomDbConnection();
                conn = customConnection.getConnection();

                boolean done = false;
                BsavedSet ss = null;
                // Every repository in the import config is added to the saved set if it is not
                // already a member. This happens before any record is read.
                if (importOptions.getSavedSetId() != null) {

                    savedSetSt = constructSavedSetForUpdatesSt(conn);
                    ss =  SavedSetFacade.getInstance().getSavedSet(importOptions.getSavedSetId(), false, bsession);
                    ArrayList<Long> ssRepoList = new ArrayList();
                    if (ss.getBsavedSetRepos() != null) {
                        Iterator <BsavedSetRepo>iter = ss.getBsavedSetRepos().iterator();
                        while (iter.hasNext()) {
                            BsavedSetRepo ssr = iter.next();
                            ssRepoList.add(ssr.getBmasterRepository().getMasterRepositoryId());
                        }
                    }

                    Iterator <BimportConfigDetail>iter = importConfig.getBimportConfigDetails().iterator();
                    while (iter.hasNext()) {
                        BimportConfigDetail icd = iter.next();
                        if (!ssRepoList.contains(icd.getBmasterRepository().getMasterRepositoryId())) {
                            SavedSetFacade.getInstance().addRepoToSavedSet(icd.getBmasterRepository(), importOptions.getSavedSetId(), bsession);
                        }
                    }
                }

                // Each pass consumes two tokens, one in the condition and one in the body, so
                // tagName is the field reached after the pair.
                while (!done && !jsonParser.isClosed() &&
                       (jsonParser.nextToken() != JsonToken.END_OBJECT)) {
                    jsonParser.nextToken();
                    String tagName = jsonParser.getCurrentName();
                    //handle section
                    if (jsonParser.getCurrentToken() == null) {
                        continue;
                    }
                    if (tagName.equals("n")) {
                        //"n " shorthand XML node names:
                        //this a root-node name like "ORef"
                        //root-node names are special because we only handle them one at a time
                        jsonParser.nextToken();
                        String nodeName = jsonParser.getText();
                        this.rootNodeName = nodeName;
                        // The root status list is replaced for each root node name met.
                        this.rootNodeStatus.nodeName = this.rootNodeName;
                        this.rootNodeStatus.recordList = new ArrayList();
                        parseNode(jsonParser, nodeName);
                        jsonParser.nextToken();
                        String section = jsonParser.getCurrentName();
                        // An "md" section after the root node ends the whole parse.
                        if (section!= null && section.equalsIgnoreCase("md")) {
                            done = true;
                        }
                    }
                }
                // Runs once, after all root records are stored; ss is null when no saved set id
                // was given.
                if (this.importOptions.getShouldValidateAfterSyncIn() ) {
                    jobsFacade.createValidateExchangeTemplateJob(this.rootRepository, ss, this.importConfig.getImportConfigId(), bsession);
                }
                int i=0;
                jsonStatus.append("{");
                Iterator iter = this.nodeStatusMap.keySet().iterator();
                while (iter.hasNext()) {
                    String aNode = (String)iter.next();
                    JsonNodeStatus nodeStatus = this.nodeStatusMap.get(aNode);
                    if (i>0) {
                        jsonStatus.append(",");
                    }
                    i++;
                    jsonStatus.append("\""+aNode+"\":");
                    Gson gson = new Gson();

                    jsonStatus.append(gson.toJson(nodeStatus.recordList));
                }
                jsonStatus.append("}");
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage());
                throw e;
            }
            finally {
                // Close errors are swallowed so they cannot hide an exception already thrown. The
                // connection is closed only if it was opened locally.
                try {
                    if (savedSetSt != null) {
                        savedSetSt.close();
                    }
                } catch (Exception e) {}
                try {
                    if (customConnection != null) {
                        customConnection.closeIfLocal();
                    }
                } catch (Exception e) {}
            }
            logger.log(Level.FINE, "exit: "+jsonStatus);
            return jsonStatus.toString();
        }

        /**
         * Advances the parser and logs the token reached at FINE.
         */
        private JsonToken nextToken(JsonParser jsonParser) throws Exception {
            JsonToken token = jsonParser.nextToken();
            logger.log(Level.FINE, "token: "+composeTokenString(token, jsonParser));
            return token;
        }

        /**
         * Field names and strings give their text, other tokens their literal form, and a null
         * token (end of input) gives "".
         */
        private String composeTokenString(JsonToken token, JsonParser jsonParser) throws Exception {
            String retValue = "";
            if (token != null) {
                if (token == JsonToken.FIELD_NAME || token == JsonToken.VALUE_STRING) {
                    retValue = jsonParser.getText();
                } else {
                    retValue = token.asString();
                }
            }
            return retValue;
        }

        /**
         * Can run recursively from parseRecord for linked child nodes. It reuses the cached
         * JsonNode for a name already seen in this root record.
         */
        public JsonNode parseNode(JsonParser jsonParser, String nodeName) throws Exception {
            logger.log(Level.FINE, "node: "+nodeName);
            this.currentRecordTag = nodeName;
            Long recordNum = new Long(0);
            boolean done = false;
            JsonNode jsonNode = this.nodeValuesMap.get(nodeName);
            if (jsonNode== null) {
                jsonNode = new JsonNode();
                jsonNode.recordList = new HashMap(); //recid, noderecord
                jsonNode.nodeName = nodeName;
                this.nodeValuesMap.put(nodeName, jsonNode);
                //prepop the node stats obj
                JsonNodeStatus ns = this.nodeStatusMap.get(nodeName);
                if (ns == null) {
                    ns = new JsonNodeStatus();
                    ns.nodeName = nodeName;
                    ns.recordList = new ArrayList();
                    this.nodeStatusMap.put(nodeName, ns);
                }
            }
            ICDNodeObj thisNodeObj = this.lrICDNodeMap.get(nodeName);
            // A node name absent from the import config's node map stops the import with a
            // CatalogException.
            if (thisNodeObj == null) {
                logger.log(Level.SEVERE, env.getMessageByLocale("catalog.syncInJson.error.invalidNode",
                        bsession));
                Object[] vargs = {nodeName};
                throw new CatalogException("catalog.syncIn", "catalog.syncInJson.error.invalidNode", vargs, bsession);
            }
            BimportConfigDetail icd = thisNodeObj.getIcd();
            Long profileId = icd.getBmasterRepository().getBprofile().getProfileId();
            while (!done && jsonParser.nextToken() != JsonToken.END_OBJECT && jsonParser.getCurrentToken() != JsonToken.END_ARRAY && !jsonParser.isClosed()) {
                if (jsonParser.getCurrentToken() == JsonToken.FIELD_NAME && (jsonParser.getCurrentName().equalsIgnoreCase("md"))) {
                    done = true;
                    break;
                }
                nextToken(jsonParser);
                if (!jsonParser.isClosed()) {
                    // The "s" wrapper carries nothing used here, so its token is skipped.
                    if (jsonParser.getCurrentName().equalsIgnoreCase("s")) {
                        //skip this "s" folder
                        nextToken(jsonParser);
                    }
                    if (jsonParser.getCurrentName().equalsIgnoreCase(this.recordTag)) {
                        JsonToken thisToken = nextToken(jsonParser);
                        while (!done && thisToken != JsonToken.END_ARRAY) {
                            // The number is published before parseRecord so nested child records
                            // can pick it up as their parent id.
                            recordNum = getNextRecordNum(jsonNode.nodeName);
                            this.currentRecordNumMap.put(jsonNode.nodeName, recordNum);
                            JsonRecord aRec = parseRecord(jsonParser, recordNum.intValue(), jsonNode.nodeName, profileId);
                            //have to reset this, because if there are any nested nodes, this gets reset in the rec under then
                            this.currentRecordTag = jsonNode.nodeName;
                            if (aRec.recordValues != null) {
                                setParentRecordIds(aRec, nodeName);
                                jsonNode.recordList.put(""+recordNum, aRec);
                            } else {
                                //reset recId since we found no values for the record
                                recordNum = new Long(recordNum.longValue()-1);
                                this.currentRecordNumMap.put(jsonNode.nodeName, recordNum);
                            }
                            if (jsonNode.nodeName.equalsIgnoreCase(this.rootNodeName)) {
                                // Each root record is flushed together with its children, then the
                                // cache is reset, so memory holds one root record at a time.
                                storeNodeRecords();
                                //we are done with this set of records - just did a root node - go to next
                                this.nodeValuesMap.clear();
                                jsonNode = new JsonNode();
                                jsonNode.recordList = new HashMap(); //recid, noderecord
                                jsonNode.nodeName = nodeName;
                                this.nodeValuesMap.put(nodeName, jsonNode);
                            }
                            thisToken = nextToken(jsonParser);
                            if (thisToken == JsonToken.FIELD_NAME) {
                                String section = jsonParser.getCurrentName();
                                if (section.equalsIgnoreCase("md")) {
                                    done = true;
                                }
                            }
                            if (jsonParser.isClosed()) {
                                done = true;
                            }
                        }
                    }
                } else {
                        done = true;
                }
            }
            return jsonNode;
        }

        /**
         * For each link relation where this node is the child, stores the parent node's current
         * record number. For example, a child parsed under ORef record 3 gets {"ORef":"3"}.
         */
        private void setParentRecordIds(JsonRecord aRec, String nodeName) throws Exception {
            logger.log(Level.FINE, "setParentRecordIds: "+nodeName);
            if (aRec == null) {
                return;
            }
            ICDNodeObj thisNodeObj = this.lrICDNodeMap.get(nodeName);
            if (thisNodeObj == null) {
                return;
            }
            ArrayList <Long> lrListIamChildIn = thisNodeObj.getIAmChildinLRList();
            if (lrListIamChildIn != null && lrListIamChildIn.size()>0) {
                Iterator <Long>childIter = lrListIamChildIn.iterator();
                while (childIter.hasNext()) {
                    Long lrId = childIter.next();
                    Long parentIcdId = thisNodeObj.getLinkRelParentIcdMap().get(lrId);
                    BimportConfigDetail parentIcd = this.icdIdIcdMap.get(parentIcdId);
                    String parentNodeName = parentIcd.getShortName();
                    aRec.parentRecIdMap.put(parentNodeName, ""+this.currentRecordNumMap.get(parentNodeName));
                }
            }
        }

        /**
         * Reads the sections of one record until the record's closing brace or the end of the
         * record array. Sections are state, data, association groups, errors and links.
         */
        private JsonRecord parseRecord(JsonParser jsonParser, int recordNum, String nodeName, Long profileId) throws Exception
        {
            logger.log(Level.FINE, "enter: "+nodeName);
            JsonRecord jsonRecord = new JsonRecord();
            jsonRecord.thisRecId = recordNum;
            JsonToken thisToken = nextToken(jsonParser);
            while (thisToken != null && thisToken != JsonToken.END_OBJECT && thisToken != JsonToken.END_ARRAY) {


                if (jsonParser.getCurrentToken() ==JsonToken.START_OBJECT) {
                    thisToken = nextToken(jsonParser);
                }
                String section = jsonParser.getCurrentName();
                logger.log(Level.FINE, "section: "+section);
                if (section.equalsIgnoreCase(this.stateSectionTag) ) {
                   StateAttrValues sav = parseStateAttrs(jsonParser);
                   // ITEM_ID must be numeric here; other text throws NumberFormatException.
                   if (sav.itemIdStr != null && sav.itemIdStr.length() >0) {
                       jsonRecord.thisItemId = new Long(sav.itemIdStr);
                   }
                   if (sav.uidStr != null && sav.uidStr.length() >0) {
                       jsonRecord.senderUID = sav.uidStr;
                   }
                    thisToken = nextToken(jsonParser);
                }else if (section.equalsIgnoreCase(this.dataSectionTag) || section.equalsIgnoreCase(this.catDataSectionTag) ) {
                    parseAttrs(jsonParser, jsonRecord, profileId);
                    thisToken = nextToken(jsonParser);
                }
                else if (section.equalsIgnoreCase("g")) {
                    //parse association-groups
                    thisToken = nextToken(jsonParser);
                    // A null "g" value means the record has no association groups.
                    if (thisToken != JsonToken.VALUE_NULL) {
                        while (thisToken != JsonToken.END_ARRAY) {
                            parseAssocGroups(jsonParser, jsonRecord, profileId);
                            thisToken = nextToken(jsonParser);
                        }
                    }
                    thisToken = nextToken(jsonParser);
                }
                else if (section.equalsIgnoreCase(this.errSectionTag) ) {
                    // Error content is read past and discarded.
                    parseErrs(jsonParser);
                    thisToken = nextToken(jsonParser);
                }
                else if ((section.equalsIgnoreCase("l"))) {
                    thisToken = nextToken(jsonParser); //move past l
                    //now parse the relations associated with this node-record
                    thisToken = nextToken(jsonParser); //move to start { of first rel array
                    if ( thisToken == JsonToken.END_ARRAY) {
                        //no rels for this node
                    } else {
                        while (thisToken != JsonToken.END_ARRAY ) {
                            thisToken = nextToken(jsonParser); //move past rel name
                            thisToken = nextToken(jsonParser); //move to start { of rel contents for first link
                            String nm = jsonParser.getText();
                            parseNode(jsonParser, nm);
                            thisToken = nextToken(jsonParser); //move past rel name
                        }
                    }
                    thisToken = nextToken(jsonParser); //move past l
                }
            }
            logger.log(Level.FINE, "exit: "+nodeName);
            return jsonRecord;
        }

        /**
         * Keeps only ITEM_ID and the sender UID tag; other state attributes are read past. Either
         * field stays "" when absent.
         */
        private StateAttrValues parseStateAttrs(JsonParser jsonParser) throws Exception {
            String itemIdStr = "";
            String uidStr = "";
            StateAttrValues retVal = new StateAttrValues();
            logger.log(Level.FINE, "enter ");
            //assuming that the parser is at the state attr array start
            JsonToken thisToken = nextToken(jsonParser);
            while (thisToken != JsonToken.END_ARRAY) {
                thisToken = nextToken(jsonParser);
                while (thisToken != JsonToken.END_OBJECT && thisToken != JsonToken.END_ARRAY){
                    thisToken = nextToken(jsonParser);
                    if (jsonParser.getCurrentName().equals("n")) {
                        thisToken = nextToken(jsonParser);
                        String stateAttr = jsonParser.getText();
                        // Two tokens lead from the "n" value to the attribute's value.
                        thisToken = nextToken(jsonParser);
                        thisToken = nextToken(jsonParser);
                        if (stateAttr.equals("ITEM_ID")) {
                            itemIdStr = jsonParser.getText();
                            retVal.itemIdStr = itemIdStr;
                        } else if (stateAttr.equals(this.senderUIDTag)) {
                            uidStr = jsonParser.getText();
                            retVal.uidStr = uidStr;
                        }
                    }
                    thisToken = nextToken(jsonParser);
                }
            }
            logger.log(Level.FINE, "exit ");
            return retVal;
        }

        /**
         * Skips tokens up to the first END_OBJECT.
         */
        private void parseErrs(JsonParser jsonParser) throws Exception
        {
            logger.log(Level.FINE, "enter ");
            //assuming that the parser is the next node of error info - at err
            JsonToken thisToken = nextToken(jsonParser);
            while (thisToken != JsonToken.END_OBJECT){
                thisToken = nextToken(jsonParser);
            }
            logger.log(Level.FINE, "exit ");
        }

        /**
         * Group attributes go into the same record as its ordinary data, so a group attribute with
         * the same name as a data attribute lands on the same key.
         */
        private void parseAssocGroups(JsonParser jsonParser, JsonRecord jsonRecord, Long profileId) throws Exception
        {
            logger.log(Level.FINE, "enter ");
            JsonToken thisToken = jsonParser.getCurrentToken();
            if (thisToken != JsonToken.START_OBJECT) {
                thisToken = nextToken(jsonParser);
            }
            while (thisToken != JsonToken.END_OBJECT){
                thisToken = nextToken(jsonParser);
                thisToken = nextToken(jsonParser);
                String name = jsonParser.getText();
                logger.log(Level.FINE, "parse assocGroup: "+name);
                thisToken = nextToken(jsonParser);  //should be at the d obj now {
                parseAttrs(jsonParser, jsonRecord, profileId);

                thisToken = nextToken(jsonParser); //here should be a , or a }
                if (thisToken == JsonToken.FIELD_NAME) {
                    //assume a ,
                    thisToken = nextToken(jsonParser);
                }
            }
            logger.log(Level.FINE, "exit ");
        }

        /**
         * Expects the parser just before the attribute array. Each entry's name is kept in
         * currentAttrName while parseAttrContents reads it.
         */
        private void parseAttrs(JsonParser jsonParser, JsonRecord jsonRecord, Long profileId) throws Exception
        {
            logger.log(Level.FINE, "enter ");
            //assuming that the parser is at the attr array start
            JsonToken thisToken = nextToken(jsonParser);
            thisToken = nextToken(jsonParser);
                while (thisToken != JsonToken.END_ARRAY){
                    thisToken = nextToken(jsonParser);
                    thisToken = nextToken(jsonParser);
                    String name = jsonParser.getText();
                    this.currentAttrName = name;
                    parseAttrContents(jsonParser, jsonRecord, name, profileId);
                    logger.log(Level.FINE, "parse attr: "+name);
                    thisToken = nextToken(jsonParser);
                }

            logger.log(Level.FINE, "exit ");
        }

		private void parseAttrContents(JsonParser jsonParser, JsonRecord thisJsonRecord, String thisAttrName,
				Long profileId) throws Exception {

			String thisLangExt = defaultLangExt;
			String thisValue = "";

			logger.log(Level.FINE, "enter ");
			// The value map is created on first use so callers may pass a record without one.
			HashMap<String, HashMap<String, String>> thisRow = thisJsonRecord.recordValues;
			if (thisRow == null) {
				thisJsonRecord.recordValues = new HashMap<String, HashMap<String, String>>();
				thisRow = thisJsonRecord.recordValues;
			}
			boolean isCodeSetAttr = false;
			BformatAttr fa = fmtAttrManager.getFormatAttrObjByRestrictedName(profileId, thisAttrName);
			if (fa != null && fa.getBcodeSet() != null) {
				isCodeSetAttr = true;
			}
			
			JsonToken thisToken = nextToken(jsonParser);  
			// For a code-set attribute, unless the first field is the code-set tag, the leading
			// field and any array after it are skipped, so the loop below starts at the value
			// field.
			if(isCodeSetAttr && !jsonParser.getCurrentName().contentEquals(codeSetTag)) { 
				// this code only applies to catalogs where there is a codeset:
				// skip the leading code set structure
				logger.log(Level.FINE, "codeSetTag: " + thisAttrName);
				thisToken = nextToken(jsonParser);
				if(thisToken == JsonToken.START_ARRAY) {
					thisToken = nextToken(jsonParser);
					while(thisToken != JsonToken.END_ARRAY){
						thisToken = nextToken(jsonParser);
					}
				}
				thisToken = nextToken(jsonParser);
			}
			
			while (thisToken != JsonToken.END_OBJECT) {
				// Code-set attributes keep the default language extension because their field
				// names are not language codes.
				if (!isCodeSetAttr) {
					// lang ext is stored in the name of this element
					thisLangExt = jsonParser.getCurrentName();
				}
				thisToken = nextToken(jsonParser); // value token
																		// or start array token
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) { 
					// single repeating attribute
					
					TableColumnInfo tci = linkRelTableMap.get(currentRecordTag); 
					String repeatSeparator = getRepeatSeparator(tci);
					// Repeated values are joined into one string, e.g. ["a","b","c"] with
					// separator "|" becomes "a|b|c".
					thisToken = nextToken(jsonParser); // first value of repeated attr
					thisValue = jsonParser.getText();
					while (nextToken(jsonParser) != JsonToken.END_ARRAY) {
						thisValue = thisValue + repeatSeparator + jsonParser.getText();
					}
				} else {
					thisValue = jsonParser.getText();
					logger.log(Level.FINE, "attr contents: " + thisValue);
				}
				
				logger.log(Level.FINE, "value: " + thisValue);
				// Values are filed under currentAttrName, not thisAttrName; thisAttrName is used
				// only for the format-attribute lookup above.
				addToRow(thisRow, currentAttrName, thisLangExt, thisValue);
				thisToken = nextToken(jsonParser);
				
				// For a code-set attribute the value is taken from the first field only: this skip
				// stops on END_OBJECT, which also ends the outer loop.
				if(isCodeSetAttr) { 
					// the codeset contains repeating arrays of objects, but we are
					// not interested in those here
					while (thisToken != JsonToken.END_OBJECT) {
						thisToken = nextToken(jsonParser);
					}
				}
			}
			logger.log(Level.FINE, "exit ");

		}

		/**
		 * Only a known language whose default indicator is exactly 1 counts as default.
		 */
		private boolean isDefaultLanguage(String currentLanguage) {
			boolean retVal = false;
			Blanguage lang = languageExtMap.get(currentLanguage);
			if (lang != null && lang.getDefaultInd() != null && lang.getDefaultInd().intValue() == 1) {
				retVal = true;
			}
			return retVal;
		}

		/**
		 * The table's repeatable-column map is checked first, then the format attribute's
		 * separator; a failed lookup is logged and gives null.
		 */
		private String getRepeatSeparator(TableColumnInfo tci) {
			String retValue = null;
			if (tci.getRepeatableColNames() != null) {
				retValue = tci.getRepeatableColNames().get(currentAttrName);
			}
			if (retValue == null) {
				// last try
				BformatAttr fAttr = null;
				try {
					fAttr = fmtAttrManager.getFormatAttrObjByRestrictedName(tci.getProfileId(), currentAttrName);
				} catch (Exception e) {
					logger.log(Level.SEVERE, e.getMessage());
				}
				if (fAttr != null) {
					retValue = fAttr.getRepeatSeparator();
				}
			}
			return retValue;
		}

		private void addToRow(HashMap<String, HashMap<String, String>> recordValues, String attrName, String langExt,
				String value) {
			logger.log(Level.FINE, "enter: " + attrName + ":" + langExt + ":" + value);
			HashMap<String, String> attrLangValueMap = recordValues.get(attrName);
			if (attrLangValueMap == null) {
				attrLangValueMap = new HashMap<String, String>();
				recordValues.put(attrName, attrLangValueMap);
			}
			// A later value for the same attribute and language replaces the earlier one.
			attrLangValueMap.put(langExt, value);
		}
  }

	/**
	 * Publishes the synced-in records as AMQP item topic messages, split into
	 * batches of at most batchSize records.
	 */
	private void publishSyncInItemTopicMsg(int action, BmasterRepository repo, int batchSize,
			ArrayList<RecordMsgDetailObj> recordMsgDetailObjList, Bsession bsession) throws Exception {
		if (!env.isAmpqItemTopicMsgEnabled()) {
			return;
		}

		// A null or empty list publishes nothing.
		if (recordMsgDetailObjList == null || recordMsgDetailObjList.size() <= 0) {
			return;
		}
		String repoName = repo.getName();
		// An "allrepositories" entry enables every repository; otherwise this repository's name
		// must map to a non-null value.
		if (env.getAmpqItemStoreTopicMsgRepoNameMap().get("allrepositories") != null
				|| env.getAmpqItemStoreTopicMsgRepoNameMap().get(repoName) != null) {
			logger.info("Before SyncIn AMQP Item Topic Message for" + repoName + " recordMsgDetailObjList size = "
					+ recordMsgDetailObjList.size());
		} else {
			return;
		}
		try {
			// Batches use inclusive end indexes, e.g. 250 records with batchSize 100 go out as
			// 0-99, 100-199 and 200-249 in three messages.
			if (recordMsgDetailObjList.size() > batchSize) {
				int startIndex = 0;
				int endIndex = batchSize - 1;
				int totalRecords = recordMsgDetailObjList.size();
				if (endIndex > (totalRecords - 1)) {
					endIndex = totalRecords - 1;
				}
				while (startIndex < totalRecords) {
					try {
						// The routing key is the prefix, repository id, a dot and the action, e.g.
						// repository 42 with action 1 gives prefix + "42.1".
						String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX
								+ repo.getRepositoryId().toString() + "." + String.valueOf(action);
						RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(),
								String.valueOf(action));
						for (int i = startIndex; i <= endIndex; i++) {
							messageObj.getItemList().add(recordMsgDetailObjList.get(i));
						}
						Gson gson = new Gson();
						String jsonStrMsg = gson.toJson(messageObj);
						logger.info("SyncIn -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey
								+ " message = " + jsonStrMsg);
						AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
					} catch (Exception e) {
					}
					// advance even when a batch fails, so a failed publish cannot repeat forever
					startIndex = endIndex + 1;
					endIndex = endIndex + batchSize;
					if (endIndex > (totalRecords - 1)) {
						endIndex = totalRecords - 1;
					}
				}
			} else {
				// Lists no larger than batchSize go out whole in a single message.
				String routingKey = AMQPClientHelper.ITEM_TOPIC_ROUTING_KEY_PREFIX
						+ repo.getRepositoryId().toString() + "." + String.valueOf(action);
				RecordMsgTopObj messageObj = new RecordMsgTopObj(repoName, repo.getRepositoryId().toString(),
						String.valueOf(action));
				messageObj.setItemList(recordMsgDetailObjList);
				Gson gson = new Gson();
				String jsonStrMsg = gson.toJson(messageObj);
				logger.info("SyncIn -- publishItemTopicMessage  for" + repoName + " routingKey = " + routingKey
						+ " message = " + jsonStrMsg);
				AMQPClientHelper.getInstance().publishItemTopicMessage(routingKey, jsonStrMsg);
			}

		} catch (Exception amqpException) {
			logger.severe(amqpException);
		}
	}
}
