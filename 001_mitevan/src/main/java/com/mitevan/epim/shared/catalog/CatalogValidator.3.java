package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.da.DataAccessManager;
import com.mitevan.epim.shared.facade.HistoryFacade;
import com.mitevan.epim.shared.facade.ImportConfigFacade;
import com.mitevan.epim.shared.facade.RepositoryFacade;
import com.mitevan.epim.shared.facade.SavedSetFacade;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BimportConfig;
import com.mitevan.epim.shared.model.BimportConfigDetail;
import com.mitevan.epim.shared.model.Bjob;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BruleMapping;
import com.mitevan.epim.shared.model.BsavedSet;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BsummaryAttr;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.model.extensions.MasterRepositoryObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EPIMConstants;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.OrderedHashMap;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.time.FastDateFormat;
import org.hibernate.SessionFactory;

/**
This class represents a CatalogValidator, which validates a catalog.
 */
public abstract class CatalogValidator implements BaseCatalogValidator {

    protected Long                      jobId;

    protected BjobHistory               historyVO;
    protected static RepositoryFacade   repositoryFacade       = RepositoryFacade.getInstance();
	protected String                    encoding	             = "UTF-8";
    protected static EnvironmentManager env                    = EnvironmentManager.getInstance();
    protected static EPIMLogger         logger                 = EPIMLogManager.getInstance().getLogger("com.mitevan.epim.io");
    /**
     * Read once when the class loads. The trailing slash lets file names be appended directly.
     */
    protected static String             syncInLogPath          = env.getConfig("syncIn.output.path") + "/";

    protected PrintWriter               logFileWriter;
    protected PrintWriter               csvLogFileWriter;
    /**
     * Default report validation level, used when the caller gives none.
     */
    protected long                      defReportValidationLevel   = 1L;
    protected HashMap<String,String>    reportValidationLevelIdToLebelMap = new HashMap<String, String>();

    protected BjobHistory               validationHistoryVO;
    protected Bsession                  bsession;
    protected MasterDetailObject        masterDetailObject;

    protected HistoryFacade             historyFacade          = HistoryFacade.getInstance();
    protected static ImportConfigFacade icFacade               = ImportConfigFacade.getNewInstance();
    protected SavedSetFacade            savedSetFacade_        = SavedSetFacade.getNewInstance();

    
    private SessionFactory              factory;

    /**
     * Keyed by format attribute id. Filled by initializeSummaryMap, which clears it first.
     */
    private OrderedHashMap<Long, BformatAttr>    summaryAttrListMap             = new OrderedHashMap<Long, BformatAttr>();

    protected FastDateFormat            loggerDF               = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    ////////////////////////////////////////////////////////////////////
    //  createLogWriter
    ////////////////////////////////////////////////////////////////////
	protected void createLogWriter(boolean append, boolean fromSyncIn) throws CatalogException {
		logger.log(Level.INFO, "Enter");
        // Stays null when the history names no log file, so callers must handle a missing writer.
        logFileWriter = null;
        // Open the log file named in the job history record, creating it if it does not exist
        if ((validationHistoryVO != null) && (validationHistoryVO.getLogfile() != null) && (validationHistoryVO.getLogfile().length() > 0)) {
		    String path = getOutputPath();
		    // Sync-in runs write beside the sync-in output instead of the validator's output path.
		    // syncInLogPath already ends in "/".
		    if (fromSyncIn) {
		    	path = syncInLogPath;
		    }
		    String logFileFullPath = path + validationHistoryVO.getLogfile();
		    logger.log(Level.INFO, "LogFile path:" + logFileFullPath);
		    
		    FileOutputStream out;
			try {
				out = new FileOutputStream(logFileFullPath, append);
				try {
					// Autoflush is on, so each println reaches the file at once.
					logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					// Falls back to UTF-8 on the same stream when the configured encoding is not
					// supported, so the log is still written.
					logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")),true);		
				}

		    } catch (IOException ioe) { 
		        Object[] vargs = {logFileFullPath};
		        throw new CatalogException("catalog.validator", "catalog.error.setLogFile", vargs, ioe, bsession);
		    } 
	    }
		logger.log(Level.INFO, "Exit");
	}
    
    
	protected void createCsvLogWriter(boolean append, boolean fromSyncIn) throws CatalogException {
		logger.log(Level.INFO, "Enter");
        csvLogFileWriter = null;
        String csvFilePath = "";
        String csvFileName = "";
        // Open the csv log file derived from the job history log file name, creating it if it does not exist
        if ((validationHistoryVO != null) && (validationHistoryVO.getLogfile() != null) && (validationHistoryVO.getLogfile().length() > 0)) {
		    String path = getOutputPath();
		    if (fromSyncIn) {
		    	path = syncInLogPath;
		    }
		    csvFileName = validationHistoryVO.getLogfile();
		    // Drops the last three characters and appends "csv", so "job42.log" becomes
		    // "job42.csv". The log file name must be at least three characters long.
		    csvFileName  = csvFileName.substring(0, csvFileName .length() - 3); // replace the three-letter file extension
		    csvFileName = csvFileName+"csv"; 
		    csvFilePath = path + csvFileName;
		    logger.log(Level.INFO, "LogFile path:" + csvFilePath);
		    
		    FileOutputStream out;
			try {
				out = new FileOutputStream(csvFilePath, append);
				try {
					csvLogFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
				} catch (UnsupportedEncodingException e) {
					logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", bsession), encoding));
					csvLogFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")),true);		
				}

		    } catch (IOException ioe) { 
		        Object[] vargs = {csvFilePath};
		        throw new CatalogException("catalog.validator", "catalog.error.setLogFile", vargs, ioe, bsession);
		    } 
			// The history record is repointed at the csv file and replaced by the stored copy that
			// is returned, so later code sees the persisted state. A storage failure is rethrown
			// as a history error.
			try {
				validationHistoryVO.setFilename(csvFileName);
				validationHistoryVO = historyFacade.storeJobHistory(validationHistoryVO, bsession);
	        } catch (CatalogException e) {
				Object[] vargs = new Object[0];
	          	throw new CatalogException("catalog.validator", "sync.out.error.history.unabletoCreateObject", vargs, e, bsession);
	        }
	    }
		logger.log(Level.INFO, "Exit");
	}
    
    public String getRepositoryName() {
    	// Requires masterDetailObject and its master repository to be set.
    	String name = masterDetailObject.getMasterRepository().getName();
       	return name;
    }

    public abstract String getFormatTypeName();

    private BsavedSet retrieveSavedSet(String savedSetName, Long repositoryId, Bsession bsession) throws Exception {
        BsavedSet savedSet = null;
        // A null or empty name returns null without a lookup.
        if (savedSetName != null && savedSetName.length() > 0) {
            savedSet = savedSetFacade_.getSavedSet(savedSetName, repositoryId, bsession);
        }
        return savedSet;
    }

// ****************************************************************************************************************************
    private static Long getRuleFmtAttrId(Brule rule) throws Exception {
        Long id = null;

        if (rule != null && rule.getBruleMappings() != null) {
            Iterator<BruleMapping> iter = rule.getBruleMappings().iterator();
            boolean found = false;
            while (iter.hasNext() && !found) {
                BruleMapping rm = iter.next();
                // The first mapping of type BformatAttr, matched case-insensitively, wins. Returns
                // null when the rule has no such mapping.
                if (rm.getObjectType().equalsIgnoreCase("BformatAttr")) {
                    found = true;
                    id = rm.getObjectId();
                }
            }
        }

        return id;
    }

    //*****************************************************************
    //  storeBulkError
    //*****************************************************************
    public void storeBulkError(PreparedStatement bulkInsertStmt, Brule rule, Long itemId, Connection conn) throws Exception {

        // If the statement, rule or connection is null, nothing is written and no error is raised.
        if (bulkInsertStmt != null && rule != null && conn != null) {

            // Parameters 1 to 5 must match the placeholder order of the bulk insert statement:
            // item id, rule name, format attribute id, severity, error text.
            bulkInsertStmt.setLong(1, itemId.longValue());
            bulkInsertStmt.setString(2, rule.getName());
            Long fmtAttrId = getRuleFmtAttrId(rule);
            // The rule must carry a BformatAttr mapping, because a null id here throws before
            // anything is inserted.
            bulkInsertStmt.setInt(3, fmtAttrId.intValue());

            // Severity defaults to 1 when the rule has none.
            int severity = 1;
            if (rule.getSeverityInd() != null) {
                severity = rule.getSeverityInd().intValue();
            }
            bulkInsertStmt.setInt(4, severity);

            String errorText = "rule failed...";
            if (rule.getBulkRuleText() != null) {
                errorText = rule.getBulkRuleText();
            }
            bulkInsertStmt.setString(5, errorText);

            bulkInsertStmt.execute();
            // Commits after every row, so each stored error stays in place even if a later row
            // fails.
            conn.commit();
        }
    }


    // ****************************************************************************************************************************
    private void recordOptions(PrintWriter logFileWriter, Bjob job, int validationJobOption,
            int validationJobType, int validationJobRecords, 
            String savedSetName, boolean doDynamicAttrCheck, 
            boolean doLogFileWrite, int validateAtLevel) throws Exception {

		String repName = job.getBmasterRepository().getName();
		String validOptStr = "", validTypeStr = "";

		logger.log(Level.INFO, "Enter ");
		// An unrecognised option, type or records code leaves its label empty in the log.
		switch (validationJobOption) {
			case 0:
			    validOptStr = "Unprocessed Items";
			    break;
			case 1:
			    validOptStr = "Error Items or Unprocessed Items";
			    break;
			case 2:
			    validOptStr = "All Items";
			    break;
		}
		switch (validationJobType) {
			case 0:
			    validTypeStr = "Validate Only";
			    break;
			case 1:
			    validTypeStr = "Normalize Only";
			    break;
			case 2:
			    validTypeStr = "Validate and Normalize";
			    break;
		}
		switch (validationJobRecords) {
			case 4:
			    validTypeStr = "All Items";
			    break;
			case 5:
			    validTypeStr = "Items from Saved Set";
			    break;
		}

		writeLog(loggerDF.format(Calendar.getInstance().getTime()) + ": Begin Validation: ");

		writeLog("\tOption: " + validOptStr);
		writeLog("\tRepository: " + repName);
		writeLog("\tValidation Type: " + validTypeStr);
		if (savedSetName != null) {
		    writeLog("\tSaved Set: " + savedSetName);
	    }
		writeLog("\tdoDynamicAttrCheck: " + doDynamicAttrCheck);
		writeLog("\tdoLogFileWrite: " + doLogFileWrite);

		logger.log(Level.INFO, "Exit");
	}    


	// ****************************************************************************************************************************
    @Override
    public boolean validateMultiThreadJob(BjobHistory aHist, int validationJobOption, int validationJobType, MasterDetailObject mdo, String savedSet, boolean fromSyncIn, boolean doDynamicAttrCheck, boolean doCorrectionFileCheck) throws CatalogException {

		CustomValidationOptions options = new CustomValidationOptions();
    	options.setJobType(validationJobType);
    	options.setJobOption(validationJobOption);
    	// A blank or whitespace-only saved set name selects code 4 (all items). Any other name
    	// selects code 5 (items from the saved set). These are the codes that recordOptions
    	// labels.
    	if (savedSet != null && savedSet.trim().length() > 0) {
	    	options.setJobRecords(5);
    	} else {
	    	options.setJobRecords(4);
    	}
    	options.setSavedSetName(savedSet);
    	options.setFromSyncIn(false);
    	options.setDoDynamicAttrCheck(doDynamicAttrCheck);
    	// Maps the boolean onto the type code: 1 runs the correction file check, 0 skips it.
    	long doCorrectionFileTypeCode = 0L;
    	if (doCorrectionFileCheck) {
    		doCorrectionFileTypeCode = 1L;
		}
		// This overload always reports at the default level held in defReportValidationLevel.
		long curReportValidationLevel = defReportValidationLevel;
    	options.setDoCorrectionFileTypeCode(doCorrectionFileTypeCode);
    	options.setReportValidationLevel(curReportValidationLevel);
    	
		return validateMultiThreadJob(aHist, options, mdo);
    }
    
	/**
	 * Same as the boolean overload, except that the caller supplies the correction file type code
	 * and the report level directly.
	 */
	public boolean validateMultiThreadJob(BjobHistory aHist, int validationJobOption, int validationJobType, MasterDetailObject mdo,
			String savedSet, boolean fromSyncIn, boolean doDynamicAttrCheck, long doCorrectionFileTypeCode, long curReportValidationLevel) throws CatalogException {
		
		CustomValidationOptions options = new CustomValidationOptions();
    	options.setJobType(validationJobType);
    	options.setJobOption(validationJobOption);
    	if (savedSet != null && savedSet.trim().length() > 0) {
	    	options.setJobRecords(5);
    	} else {
	    	options.setJobRecords(4);
    	}
    	options.setSavedSetName(savedSet);
    	options.setFromSyncIn(false);
    	options.setDoDynamicAttrCheck(doDynamicAttrCheck);
    	options.setDoCorrectionFileTypeCode(doCorrectionFileTypeCode);
    	options.setReportValidationLevel(curReportValidationLevel);
    	
		return validateMultiThreadJob(aHist, options, mdo);
    }
	
	private void checkForNullHistory(BjobHistory theBHisory) throws CatalogException {
	    // Rejects a missing history, a history without a job, or a job without an id, before any
	    // job state is touched.
	    if (theBHisory == null || theBHisory.getBjob() == null || theBHisory.getBjob().getJobId() == null) {
	        Object[] vargs = {};
	        throw new CatalogException("catalog.validator", "catalog.error.validate", vargs, bsession);
	    }
	}

	// ////////////////////////////////////////////////////////////////////
	// createLogWriter
	// ////////////////////////////////////////////////////////////////////
	private static PrintWriter createLogWriter(String filepath, Bsession bsession) throws CatalogException {
		PrintWriter logFileWriter = null;
		String logPath = env.getConfig("validation.output.path");
		
		// Open the given file in the validation output directory for appending
		if (filepath != null && filepath.length() > 0) {
			filepath = logPath + "/" + filepath;
			try {
				FileOutputStream out = new FileOutputStream(filepath, true);
				// No charset is given, so the platform default encoding applies here, unlike the
				// configured encoding used by the instance writers.
				logFileWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)),true);
			} catch (Exception e) {
				Object[] vargs = {filepath};
				throw new CatalogException("catalog.validator", "catalog.error.setLogFile", vargs, e, bsession);
			} 
		}
		return logFileWriter;
	}

	private void initializeExchangeTemplateJobSettings(BjobHistory theBHisory, Connection conn) throws Exception {
		logger.log(Level.FINE, "Initialize job settings");
		// The job id must be set before createBulkTable, which receives it.
		jobId = theBHisory.getBjob().getJobId();
		factory = DataAccessManager.getFactory();
		
		logFileWriter = CatalogValidator.createLogWriter(theBHisory.getLogfile(), bsession);
		
		// historyVO and validationHistoryVO refer to the same record, and its status is marked
		// running but not stored here.
		historyVO = theBHisory;
		historyVO.setStatus(EPIMConstants.VALIDATION_JOB_RUNNING);
		validationHistoryVO=historyVO;

		try {
			createBulkTable(null, conn, jobId);
		} catch (Exception e) {
			Object[] vargs = new Object[0];
			throw new CatalogException("catalog.validator", "catalog.validation.error.createBulkTable", vargs, e, bsession);
		}
		
		// Null levels are skipped. Keys are the string form of each level number.
		for (Integer i : EPIMConstants.getValidationRuleLevels()) {
			if (i == null) {
				continue;
			}
			reportValidationLevelIdToLebelMap.put(i.toString(), EPIMConstants.getValidationRuleLevelStr(i, bsession));
		}
		
	}

	// ****************************************************************************************************************************
    private void recordJobOptions(PrintWriter logFileWriter, Bjob job, BsavedSet savedSet, BimportConfig ic,  Bsession bsession) throws Exception {

		BimportConfigDetail icd;

		logger.log(Level.INFO, "Enter ");
		writeLog("Begin Validate Exchange Template: ");

		if (savedSet != null) {
		    writeLog("    Saved Set: " + savedSet.getName());
		}
		MasterRepositoryObject mro = repositoryFacade.getMasterRepository(job.getBmasterRepository().getMasterRepositoryId(), bsession);
		logger.log(Level.FINEST, "mro =" + mro.getMasterRepository().getName());
		if (ic != null) {
		    writeLog("    Exchange Template: " + ic.getName());
			int numRepos = ic.getBimportConfigDetails().size();
			// Import config detail positions are 1-based, from 1 up to the number of details.
			for (int i = 1; i <= numRepos; i++) {
		    	icd = icFacade.getOrderedRepoImportConfig(ic, i);
		        writeLog("      Node: " + icd.getBmasterRepository().getName());
			}
		}
		writeLog("\n ");

		logger.log(Level.INFO, "Exit");
	}

	// ////////////////////////////////////////////////////////////////////
	// initializeSummaryMap
	// ////////////////////////////////////////////////////////////////////
	private void initializeSummaryMap(MasterDetailObject masterDetailObject) {
		BsummaryAttr summaryValue;
		
		// Primary key attributes go in first, so they keep the leading positions, and a summary
		// attribute with the same format attribute id is skipped later.
		summaryAttrListMap.clear();

		if (masterDetailObject.getPrimaryKeyList() != null)
		{
		    for (int i = 0; i < masterDetailObject.getPrimaryKeyList().length; i++) {
		    	summaryAttrListMap.put(masterDetailObject.getPrimaryKeyList()[i].getFormatAttrId(), masterDetailObject.getPrimaryKeyList()[i]);
		    }
		}
		
		List<BsummaryAttr> saList = null;
		if (masterDetailObject.getMasterRepository() != null && masterDetailObject.getMasterRepository().getBsummaryAttrs() != null) {
			// Sorts a copy, so the repository's own collection keeps its order.
			saList = new ArrayList<BsummaryAttr>(masterDetailObject.getMasterRepository().getBsummaryAttrs());
		} else {
			try {
				saList = repositoryFacade.getMasterRepoSummaryAttrList(masterDetailObject.getMasterRepository().getMasterRepositoryId(), bsession);
			} catch (Exception e) {
				// On failure the map holds only the primary key attributes.
				logger.severe("Error getting summary attributes", e);
			}
		}
		if (saList != null) {
			Collections.sort(saList, new Comparator<BsummaryAttr>() {
				@Override
				public int compare(BsummaryAttr o1, BsummaryAttr o2) {
					// Null entries sort as sequence 99, after the low sequence numbers.
					int s1 = (o1 == null) ? 99 : o1.getSeqNum().intValue();
					int s2 = (o2 == null) ? 99 : o2.getSeqNum().intValue();
					return s1 - s2;
				}
			});
			Iterator<BsummaryAttr> iter = saList.iterator();
			while (iter.hasNext()) {
				summaryValue = iter.next();
                if (!summaryAttrListMap.containsKey(summaryValue.getBformatAttr().getFormatAttrId())) {
				    // Summary attributes reached through a link relationship are left out of the
				    // map.
				    if ( summaryValue.getBlinkRelationship() == null ) {
				    	summaryAttrListMap.put(summaryValue.getBformatAttr().getFormatAttrId(), summaryValue.getBformatAttr());
				    }
			    }
			}
		}
	}
	private void writeValidatedCounts(HashMap<String, String> aMap) {
		
		// Writes nothing when there are no counts or no log writer. Entries follow HashMap
		// iteration order, not insertion order.
		if (aMap != null && aMap.size()>0 && this.logFileWriter != null) {
			// write map of repo-num items validated
			this.logFileWriter.println("\nNumber of items Validated:");
			String key, num;
			for(Iterator<String> iter = aMap.keySet().iterator();iter.hasNext();) {
				key = iter.next();
				num = aMap.get(key);
				this.logFileWriter.println("   " + key + ": " + num+ " items validated.");
			}
			
		}
	
	}
	
    // ////////////////////////////////////////////////////////////////////
    // cleanUpSavedSet
    // ////////////////////////////////////////////////////////////////////
    private void cleanUpSavedSet(BsavedSet savedSet) throws Exception {
    	
		// Only saved sets flagged temporary (indicator 1) are deleted. All others are kept.
		if (savedSet != null && savedSet.getTemporaryInd() != null && savedSet.getTemporaryInd().intValue() == 1) { 
			SavedSetFacade.getNewInstance().deleteSavedSet(savedSet, bsession);
		}
    }
// ****************************************************************************************************************************
}
