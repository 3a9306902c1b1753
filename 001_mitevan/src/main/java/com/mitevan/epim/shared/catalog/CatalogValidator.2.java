package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.catalog.util.ValidationJobSetting;
import com.mitevan.epim.shared.da.DataAccessHelper;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bprofile;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.extensions.CustomDbConnection;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.Session;

/**
 * Holds validation job state and counters, sets up the per-job bulk error table and logs, and
 * writes progress to the job history.
 */
public abstract class CatalogValidator implements BaseCatalogValidator{

	protected String bulkRuleTableName = null;
	
	private static final Object historyLock = new Object();
	
	protected Locale locale = Locale.US;

	
    protected static EnvironmentManager env	= EnvironmentManager.getInstance();
    protected static EPIMLogger logger = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
    /**
     * Read once when the class loads; later configuration changes are not seen.
     */
    protected static final String outputPath = env.getConfig("validation.output.path");
	
    protected PrintWriter logFileWriter;
    protected PrintWriter csvLogFileWriter;
    
    protected long buildCorrectionFileTypeCode = 0L;
    
	protected HashMap<String, String> reportValidationLevelIdToLebelMap = new HashMap<String, String>();

	protected long status = EPIMConstants.VALIDATION_JOB_RUNNING;
	protected long totalItems = 0;
	protected long processedItem = 0;

	protected HashMap<Long, Long> invalidItems = new HashMap<Long, Long>();
	protected long duplicateItems = 0;
	protected long errors = 0;
	protected boolean abortFlag = false;
	
	protected BjobHistory validationHistoryVO;
	
	protected Bsession bsession;
	
	protected MasterDetailObject masterDetailObject;
	
	protected Bprofile profile;
	
	protected BaseCatalog baseCatalog;
	
	protected HistoryFacade	historyFacade = HistoryFacade.getInstance();
	
	private HashMap<Long, Collection<Brule>> attrValidationRuleHash = new HashMap<Long,Collection<Brule>>();
	private List<Brule> normalizationRuleList = new ArrayList<Brule>();
	private List<Brule> bulkRuleList = new ArrayList<Brule>();
	
	private HashMap<Long, String> csvHeaderMap = new HashMap<Long, String>();
	
	protected HashMap<String, FastDateFormat> validDateFormatsMap = new HashMap<String, FastDateFormat>();
	protected HashMap<String, FastDateFormat> validTimestampFormatsMap = new HashMap<String, FastDateFormat>();
	protected HashMap<String, FastDateFormat> validYearFormatsMap = new HashMap<String, FastDateFormat>();
	
	protected boolean autoCorrect = false;

	private Long repositoryId = null;
	
	private OrderedHashMap<Long, BformatAttr> summaryAttrListMap = new OrderedHashMap<Long, BformatAttr>();
	
	protected FastDateFormat thisDateTimeFormat = null;

    protected FastDateFormat thisDateFormat = null;

    /**
     * Synchronized on this instance, so concurrent calls on one validator cannot interleave the
     * rule and format loading.
     */
    private synchronized void initialize(Long jobId, Session session) {
		try {
			this.profile = masterDetailObject.getMasterRepository().getBprofile();
			this.baseCatalog = CatalogFactory.getInstance().getCatalog( profile.getFormatTypeCode(), bsession );
			getFormatAttrProperties();
			
			logger.log(Level.INFO,"Retreiving List of rules for repository");
			
			// Rules are cached on the shared master-detail object. Both must be present to be
			// reused; otherwise both are loaded for the job and stored back for later validators.
			if (this.masterDetailObject.getAttrValidationRuleMap() != null && this.masterDetailObject.getNormalizationRuleList() != null) {
				this.attrValidationRuleHash = masterDetailObject.getAttrValidationRuleMap();
				this.normalizationRuleList = masterDetailObject.getNormalizationRuleList();
			} else {
				this.normalizationRuleList = ValidationJobSetting.getInstance().getNormalizationRuleList(jobId);
				this.attrValidationRuleHash = ValidationJobSetting.getInstance().getAttrValidationRuleHash(jobId);
				masterDetailObject.setAttrValidationRuleMap(attrValidationRuleHash);
				masterDetailObject.setNormalizationRuleList(normalizationRuleList);
			}
			

			for (Integer i : EPIMConstants.getValidationRuleLevels() ) {
				if ( i != null ) {
					this.reportValidationLevelIdToLebelMap.put( i.toString(), EPIMConstants.getValidationRuleLevelStr( i, bsession ));
				}
			}
		} catch (CatalogException e) {
			logger.severe(e.getNestedMessages());
		}
		this.summaryAttrListMap = ValidationJobSetting.getInstance().getSummaryAttrListMap(jobId);
		this.bulkRuleList = ValidationJobSetting.getInstance().getBulkRuleList(jobId);
		this.thisDateTimeFormat = ValidationJobSetting.getInstance().getThisDateTimeFormat(jobId);
		this.thisDateFormat = ValidationJobSetting.getInstance().getThisDateFormat(jobId);
		
		this.validDateFormatsMap = ValidationJobSetting.getInstance().getValidDateFormatsMap(jobId);
		this.validTimestampFormatsMap = ValidationJobSetting.getInstance().getValidTimestampFormatsMap(jobId);
		this.validYearFormatsMap = ValidationJobSetting.getInstance().getValidYearFormatsMap(jobId);
    }

	private void initializeSummaryMap() {
		if ( masterDetailObject.getPrimaryKeyList() != null ) {
			for ( int i = 0; i < masterDetailObject.getPrimaryKeyList().length ; i ++ ) {
				this.summaryAttrListMap.put(masterDetailObject.getPrimaryKeyList()[i].getFormatAttrId(), masterDetailObject.getPrimaryKeyList()[i]);
			}
		}
		List<BsummaryAttr> saList = null;
		if (masterDetailObject.getMasterRepository() != null && masterDetailObject.getMasterRepository().getBsummaryAttrs() != null) {
			saList = new ArrayList<BsummaryAttr>(masterDetailObject.getMasterRepository().getBsummaryAttrs());
		} else {
			try {
				RepositoryFacade repoMgr = RepositoryFacade.getNewInstance();
				saList = repoMgr.getMasterRepoSummaryAttrList( this.repositoryId, this.bsession );	
			} catch (Exception e) {
				logger.severe("Error getting summary attributes", e);
			}
		}
		if (saList != null) {
			Collections.sort(saList, new Comparator<BsummaryAttr>(){
				public int compare(BsummaryAttr o1, BsummaryAttr o2) {
					// A null entry sorts with sequence 99, so an attribute with sequence 3 comes
					// before it and one with 120 after it; the difference s1-s2 gives the order.
					int s1 = (o1 == null) ? 99 : o1.getSeqNum().intValue();
					int s2 = (o2 == null) ? 99 : o2.getSeqNum().intValue();
					return s1-s2;
				}});
			Iterator<BsummaryAttr> iter = saList.iterator();
			while ( iter.hasNext() ) {
				BsummaryAttr summaryValue = iter.next();
				
				// Primary keys were put into the map first, so a summary attribute with the same
				// id never replaces them and they keep their leading position. Attributes reached
				// through a link relationship are left out.
				if ( ! this.summaryAttrListMap.containsKey(summaryValue.getBformatAttr().getFormatAttrId()) &&
						( summaryValue.getBlinkRelationship() == null )) {
					this.summaryAttrListMap.put(summaryValue.getBformatAttr().getFormatAttrId(), summaryValue.getBformatAttr());
				}
			}
		}
	}

	/**
	 * Only sets the flag and status. Processing code has to check abortFlag to actually stop.
	 */
	public void abort() {
		this.abortFlag = true;
		this.status = EPIMConstants.VALIDATION_JOB_ABORTED;
	}

	public long getDuplicateItem() {
		return this.duplicateItems;
	}

	public long getErrors() {
		return this.errors;
	}

	/**
	 * Counts distinct item keys, not the sum of the stored values.
	 */
	public long getInvalidItems() {
		return this.invalidItems.size();
	}

	public Locale getLocale() {
		return this.locale;
	}

	public long getProcessedItem() {
		return this.processedItem;
	}

	public long getStatus() {
		return this.status;
	}

	public long getTotalItems() {
		return this.totalItems;
	}

	public boolean isAutoCorrect() {
		return autoCorrect;
	}

	public void setAutoCorrect(boolean autoCorrect) {
		this.autoCorrect = autoCorrect;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public void setLogFileWriter(PrintWriter logFileWriter) {
		this.logFileWriter = logFileWriter;
	}
	
    public void setValidationHistoryVO(final BjobHistory validationHistoryVO) {
        this.validationHistoryVO = validationHistoryVO;
    }
    
    /**
     * Uses its own connection. All errors are ignored, and the connection is closed only if it was
     * opened locally.
     */
    private static void dropTable(String tableName ) throws Exception {
    	CustomDbConnection customConnection = null;
    	try {
	    	customConnection = new CustomDbConnection();
	    	Connection conn = customConnection.getConnection();
	    	dropTable(tableName, conn);
    	} catch (Exception e) {
    		//ignore
    	} finally {
    		try {
    			if (customConnection != null) customConnection.closeIfLocal();
    		} catch (Exception e ) {
    			//ignore
    		}
    	}
    }
    
    /**
     * IF EXISTS is added only on PostgreSQL. Elsewhere, dropping a missing table throws, and any
     * failure here is swallowed, so callers can always drop before creating.
     */
    private static void dropTable(String tableName , Connection conn) {
		try {
			String ifExistsStr = "";
			if (DataAccessHelper.isPostgreSQL ) {
				ifExistsStr = " IF EXISTS ";
			}
			PreparedStatement dropStmt = conn.prepareStatement("Drop table "+ifExistsStr+tableName);
			dropStmt.execute();

			conn.commit();
			dropStmt.close();
		} catch (Exception e) {
		}
    }
    
    private void createBulkTable (Session session, Connection conn, Long jobId) throws Exception {
    	// Name lookup happens outside the try, so its failures are not wrapped in the bulk-table
    	// CatalogException.
    	String tableName = getBulkRuleTableName(conn, jobId);
    	PreparedStatement createSt = null;
		try {    
	    	// Set before the drop and create, so the name is kept even if creation fails below.
	    	this.bulkRuleTableName = tableName;
	    	
			// Dropping first lets a rerun of the same job start from an empty table.
			CatalogValidator.dropTable(tableName, conn);
			String sql = "create table " + tableName;
			// Only SQL Server and PostgreSQL get column definitions; for any other database the
			// statement is just "create table" plus the name.
			if (DataAccessHelper.isSQLServer) {
				sql += " (" +
						"EPIM_BULK_ERROR_ID BIGINT IDENTITY(1,1), " +
						"  ITEM_ID BIGINT, " +
						  "  RULE_NAME NVARCHAR(255), " +
						  "  FMT_ATTR_ID BIGINT, " + 
						  "  RULE_LEVEL BIGINT, " +
						  "  RULE_SEVERITY BIGINT, " +
						  "  ERROR_TEXT NVARCHAR(4000), " +
						 "  PRIMARY KEY (EPIM_BULK_ERROR_ID))";
			} else if (DataAccessHelper.isPostgreSQL ) {
				sql += " (" +
						"EPIM_BULK_ERROR_ID BIGINT generated by default as identity, " +
						"  ITEM_ID BIGINT, " +
						  "  RULE_NAME VARCHAR(255), " +
						  "  FMT_ATTR_ID BIGINT, " + 
						  "  RULE_LEVEL BIGINT, " +
						  "  RULE_SEVERITY BIGINT, " +
						  "  ERROR_TEXT VARCHAR(4000), " +
						 "  PRIMARY KEY (EPIM_BULK_ERROR_ID))";
			}
			 
			 createSt = conn.prepareStatement(sql);
			 createSt.execute();
			 createSt.close();
			 conn.commit();

			 
			String indexName = getBulkRuleTableIndexName( conn, jobId);
			// Bulk errors are looked up per item, hence the index on ITEM_ID.
			sql = "CREATE INDEX " + indexName + " ON " + tableName + "(ITEM_ID)";
			createSt = conn.prepareStatement(sql);
			createSt.execute();
			conn.commit();
			createSt.close();

    	} catch (Exception e) {
    		Object[] messageArgs = {};
    		throw new CatalogException ( "catalog.validator", "catalog.validation.error.createBulkTable", messageArgs, e, bsession);
    	}
    	finally {
    		try {
    			if (createSt != null) createSt.close();
    		} catch (Exception e ) {
    			//ignore
    		}
    	}
    }
    

    protected void initializeCatalogProperties(Session session, Connection conn, boolean fromSyncIn, Long jobId, int outputFileFormat) throws CatalogException {
        logger.log(Level.INFO,"Enter" );
        // A new history row is created only when no history object was supplied; otherwise the
        // existing one is updated.
        if (this.validationHistoryVO == null ) {
        	createValidationHistory( session );
        } else {
        	updateValidationHistory( session, fromSyncIn );
        }
        createLogWriter(true, fromSyncIn);
        
    	// Format 1 writes a CSV log. With two primary keys the header map becomes 1=ITEM_ID, 2 and
    	// 3=key names, 4=",ERROR", and the header line is "ITEM_ID,k1,k2,ERROR".
    	if ( outputFileFormat == 1 ) {
    		String headerLine = "ITEM_ID";
    		
    		int i = 1;
    		csvHeaderMap.put(new Long(i++), "ITEM_ID");
    		if ( masterDetailObject.getPrimaryKeyList() != null && masterDetailObject.getPrimaryKeyList().length > 0 ) {
    			int numPriKeys = masterDetailObject.getPrimaryKeyList().length;
    			for ( int j = 0; j < numPriKeys ; j ++ ) {
    				// getPrimaryKey is one-based, hence j+1.
    				BformatAttr fa = masterDetailObject.getPrimaryKey(j+1);

        			csvHeaderMap.put(new Long(i++), fa.getName());
        			
    				headerLine += ","+fa.getName();
    			}
    		}
			// Unlike the other map values, this one keeps its leading comma.
			csvHeaderMap.put(new Long(i++), ",ERROR");
			headerLine += ",ERROR";
			
    		this.createCsvLogWriter(true, fromSyncIn);
    		csvLogFileWriter.println(headerLine);
    	}

        // Any failure, including the CatalogException already thrown inside, is wrapped again with
        // the same message key.
        try {
	        createBulkTable( session, conn, jobId );
        } catch (Exception e) {
    		Object[] messageArgs = {};
    		throw new CatalogException ( "catalog.validator", "catalog.validation.error.createBulkTable", messageArgs, e, bsession);
        }
        
		// The same labels are filled in initialize; put overwrites by key, so repeating this is
		// harmless.
		for (Integer i : EPIMConstants.getValidationRuleLevels() ) {
			if ( i != null ) {
				this.reportValidationLevelIdToLebelMap.put( i.toString(), EPIMConstants.getValidationRuleLevelStr( i, bsession ));
			}
		}
		logger.log(Level.INFO,"this.reportValidationLevelIdToLebelMap size = "+this.reportValidationLevelIdToLebelMap.size());
        logger.log(Level.INFO,"Exit" );
        
        // Date and timestamp formats are set up last, after the bulk table and level labels.
        initializeDateTimestamps();
    }
    
    protected void finalizeCatalogProperties() throws CatalogException {
    }

    
	/**
	 * Ensures a trailing slash, e.g. "/data/out" becomes "/data/out/". A null or empty path is
	 * returned unchanged.
	 */
	public String getOutputPath () {
		if ( outputPath != null && outputPath.length() > 0 ) {
			char lastChar = outputPath.charAt(outputPath.length()-1);
			if ( lastChar == '/') {
				return outputPath;
			} else {
				return outputPath+"/";
			}
		} else {
			return outputPath;
		}
	}
	
	
    protected void createValidationHistory(Session session) throws CatalogException {
        logger.log(Level.INFO,"enter");
        BmasterRepository bMasterRepository = masterDetailObject.getMasterRepository();

        File logFile = FileUtility.generateUniqueFile(getOutputPath(), String.valueOf(bMasterRepository.getRepositoryId()), "log");

        validationHistoryVO = new BjobHistory();
        validationHistoryVO.setBmasterRepository(bMasterRepository);
        validationHistoryVO.setLogfile(logFile.getName());
        
        if (buildCorrectionFileTypeCode > 0) {
        	try {
        		// Yields e.g. "corrections_12_40" for repository 12 and job 40. It is created as a
        		// directory under the output path. Any failure is only logged, and the history is
        		// still stored.
        		String corrrectionFileName = "corrections_" + String.valueOf( bMasterRepository.getRepositoryId() ) + "_" + validationHistoryVO.getBjob().getJobId();
        		validationHistoryVO.setFilename( corrrectionFileName );
        		
        		String correctionFilePath = FileUtility.getValidPathString(getOutputPath())  + FileUtility.getValidPathString(corrrectionFileName);
        		File correctionFileObj = new File(correctionFilePath);
        		if (! correctionFileObj.exists() ) {
        			correctionFileObj.mkdirs();
        		}
        	} catch (Exception e) {
        		logger.severe("Error building correction path", e);
        	}
        }
        validationHistoryVO.setAppserverJndi(env.getConfig("jboss.context.url"));
        validationHistoryVO.setJobDate(new Timestamp(System.currentTimeMillis()));
        validationHistoryVO.setUserLogin(bsession.getBuser().getLogin());
        validationHistoryVO.setUserId(bsession.getBuser().getUserId());
        validationHistoryVO.setStatus(new Long(getStatus()));
        validationHistoryVO.setNumAttrErrors(new Long(getErrors()));
        validationHistoryVO.setNumItemErrors(new Long(getInvalidItems()));
        validationHistoryVO.setProcessingCount(new Long(getProcessedItem()));
        validationHistoryVO.setTotalItems(new Long(getTotalItems()));
        // The job type is stored as the string "3".
        validationHistoryVO.setJobTypeCode(Integer.toString(3));
        try {
            // Replaced by the stored object so later updates work on the persisted instance.
            this.validationHistoryVO = historyFacade.storeJobHistory(this.validationHistoryVO, bsession);
        } catch (CatalogException e) {
    		Object[] messageArgs = {};
    		throw new CatalogException ( "catalog.validator", "sync.out.error.history.unabletoCreateObject", messageArgs, e, bsession);
        }

        logger.log(Level.INFO,"exit");
    }

    /**
     * Defaults to generating a new log file name.
     */
    protected void updateValidationHistory( Session session, boolean fromSyncIn) throws CatalogException {
    	boolean generateLogFile = true;
    	
    	updateValidationHistory( session, fromSyncIn, generateLogFile );
    }
    
    protected void updateValidationHistory( Session session, boolean fromSyncIn, boolean generateLogFile ) throws CatalogException {
        BmasterRepository bMasterRepository = masterDetailObject.getMasterRepository();
        // When called from sync-in, nothing is changed or stored here.
        if (! fromSyncIn ) {
	        if ( generateLogFile ) {
		        File logFile = FileUtility.generateUniqueFile(getOutputPath(), String.valueOf(bMasterRepository.getRepositoryId()), "log");
		
		        validationHistoryVO.setLogfile(logFile.getName());
		        
		        if (buildCorrectionFileTypeCode > 0) {
		        	try {
		        		String corrrectionFileName = "corrections_" + String.valueOf( bMasterRepository.getRepositoryId() ) + "_" + validationHistoryVO.getBjob().getJobId();
		        		validationHistoryVO.setFilename( corrrectionFileName );
		        		
		        		String correctionFilePath = FileUtility.getValidPathString(getOutputPath())  + FileUtility.getValidPathString(corrrectionFileName);
		        		File correctionFileObj = new File(correctionFilePath);
		        		if (! correctionFileObj.exists() ) {
		        			correctionFileObj.mkdirs();
		        		}
		        	} catch (Exception e) {
		        		logger.severe("Error building correction path", e);
		        	}
		        }
	        }
	        // The lock is static, so history stores from all validator instances run one at a
	        // time.
	        synchronized ( historyLock ) {
	            validationHistoryVO.setAppserverJndi(env.getConfig("jboss.context.url"));
	            validationHistoryVO.setStatus(new Long(getStatus()));
	            validationHistoryVO.setNumAttrErrors(new Long(getErrors()));
	            validationHistoryVO.setNumItemErrors(new Long(getInvalidItems()));
	            validationHistoryVO.setProcessingCount(new Long(getProcessedItem()));
	            validationHistoryVO.setTotalItems(new Long(getTotalItems()));
	            try {
		            this.validationHistoryVO = historyFacade.storeJobHistory(this.validationHistoryVO, bsession);
		        } catch (CatalogException e) {
		    		Object[] messageArgs = {};
		    		throw new CatalogException ( "catalog.validator", "sync.out.error.history.unabletoCreateObject", messageArgs, e, bsession);
		        }
	        }
        }
    }
}
