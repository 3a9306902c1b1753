/*
 * Gives every catalog format the shared settings and helpers behind BaseCatalog, leaving the
 * sync-out, validation and item-state work abstract for each concrete format. Encoding, locale and
 * output path are plain settings, but the output path also prefixes the log file, so setOutputPath
 * must run before setLogFile for the file to land in that directory. setLogFile opens the writer
 * that writeLog, flushLog and closeLog then use, and each of those does nothing while no log file
 * is set. The remaining protected helpers adjust the editable flags of an item's format attribute
 * values and read or write its record state.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.BmasterRepository;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.BtradingPartner;
import com.mitevan.epim.shared.model.extensions.ChangedFormatAttrObject;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.CatalogException;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.MessageHelper;
import com.mitevan.epim.shared.util.StatusCodeUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.hibernate.Session;

/*
 * Module Name: Catalog.java
 * 
 * Description: Implementation class for every catalog object.
 * Handle all the basic functionality for a catalog object.
 */
public abstract class Catalog implements BaseCatalog
{
    /**
     * Component name passed as the first argument when this class raises a CatalogException.
     */
    protected static final String CATALOG_COMPONENT = "catalog";
    
    protected Locale locale = Locale.US;
    
    /**
     * Read from the "default.encoding" setting with US-ASCII as the fallback; env is static, so it
     * is already set when this instance initializer runs even though it is declared below.
     */
    protected String encoding = env.getConfig("default.encoding", "US-ASCII");
    
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    /**
     * Static, so one logger named com.mitevan.epim.io is shared by every catalog subclass and
     * instance.
     */
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    
    /** The output path used by the syncOut command. */
    protected String outputPath = env.getConfig("sync.out.output.path");
    
    /** The log file to write log messages to (if not null). */
    protected String logFileName;
    
    /**
     * Null while no log file is open; the write, flush and close helpers test for null before
     * using it.
     */
    protected PrintWriter logFileWriter;
    

    public void setEncoding(String newValue) 
    {
        encoding = newValue;
    }

    public String getEncoding() 
    {
        return encoding;
    }

    public void setLocale(Locale newValue) 
    {
        locale = newValue;
    }

    public Locale getLocale() 
    {
        return locale;
    }


    
    /** 
     * Set the output path for catalog
     */
    public void setOutputPath(String path)
    {
        // A trailing slash is added so setLogFile can append the file name directly: "out" becomes
        // "out/", while "out/" is kept as is.
        if (path != null && path.length() > 0) {
            char lastChar = path.charAt(path.length() - 1);
            if (lastChar == '/') {
                outputPath = path;
            }
            else {        
                outputPath = path + "/";
            }
        }
        else {
            // Null or empty paths are stored unchanged, with no slash added.
            outputPath = path;
        }
    }
    
    public String getOutputPath()
    {
        return outputPath;
    }

    public void setLogFile(String newValue, Bsession bsession) throws CatalogException
    {
        // Delegates with append set to true, so this overload adds to an existing log file rather
        // than truncating it.
        setLogFile(newValue, true, bsession);
    }

    /**
     * Sets the log file to write log messages to (if not null).
     */
    public void setLogFile(String newValue, boolean append, Bsession bsession) throws CatalogException
    {
        logger.log(Level.INFO, "Enter");
        // Both fields are cleared first, so a null or empty name leaves file logging off after
        // this call.
        logFileName = null;
        logFileWriter = null;
        if (newValue != null && newValue.length() > 0) {
            // Set private data member to indicate object exists.
            logFileName = newValue;
            // Construct to create and open the log file for sequential output.
            String logFileFullPath = outputPath + logFileName;
            // The output path is read as it stands at this call, e.g. "logs/" plus "run.log" gives
            // "logs/run.log"; a later setOutputPath does not move a log that is already open.
            logger.log(Level.INFO, "logFileFullPath:" + logFileFullPath);
            try {
                // With append false an existing file is truncated; a failure to open it is an
                // IOException and is wrapped below.
                FileOutputStream out = new FileOutputStream(logFileFullPath, append);
                try {                
                    // Autoflush is on, so every println from writeLog is pushed through the buffer
                    // to the file.
                    logFileWriter = new PrintWriter(
                    	    new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
                }
                catch (UnsupportedEncodingException e) {
                	// The unsupported encoding is logged at INFO and again as severe, then the
                	// same stream is wrapped with UTF-8 instead, so a bad encoding setting does
                	// not stop file logging.
                	logger.log(Level.INFO, MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", null), encoding));
                	logger.severe(MessageHelper.formatMessage(env.getMessageByLocale("catalog.error.unsupported.encoding", null), encoding));

                	logFileWriter = new PrintWriter(
                    new BufferedWriter(new OutputStreamWriter(out, "UTF-8")), true);
                }
            }
            catch (IOException ioe) {
                // The full path is the message argument, so the error names the file that could
                // not be opened.
                Object[] vargs = { logFileFullPath };
                throw new CatalogException(CATALOG_COMPONENT, "catalog.error.setLogFile", vargs, ioe, bsession);
            }
        }
        logger.log(Level.INFO, "Exit");
    }

    /**
     * Returns the log file name
     */
    public String getLogFile()
    {
        return logFileName;
    }

    /**
     * Return the PrintWriter object for logging output. May be null.
     */
    protected PrintWriter getLogFileWriter()
    {
        return logFileWriter;
    }
    
    /**
     * Writes a log mesage.
     */
    protected void writeLog(String s)
    {
        // Without an open log file the message is dropped.
        if (logFileWriter != null) {
            logFileWriter.println(s);
        }
    }
    
    /**
     * Close resources
     */
    protected void closeLog()
    {
        if (logFileWriter != null) {
            // The field is not cleared, so writeLog still reaches the closed writer afterwards,
            // where PrintWriter discards the output and records its error flag instead of
            // throwing.
            logFileWriter.close();
        }
    }
    
    /**
     * Flush write buffer
     */
    protected void flushLog()
    {
        if (logFileWriter != null) {
            // Mainly needed for output written through getLogFileWriter with print, since
            // autoflush already covers println.
            logFileWriter.flush();
        }
    }
    
    /**
     * Syncronize out the master items. 
     * Return true if successful.
     */
    public abstract boolean syncOutMaster(BjobHistory jobHistoryVO, boolean usePeriodFlag,
            MasterDetailObject masterDetailObj, ArrayList<Long> productIdList,
            Long contentModelDefId, Bsession bsession) throws CatalogException;
    
    public abstract boolean syncOutCustomer(BjobHistory jobHistoryVO, boolean usePeriodFlag,
            MasterDetailObject masterDetailObj, Long contentModelDefId, Bsession bsession)
    throws CatalogException;
    
    /**
     * Validates the master and detail data. Return true if successful.
     */
    public abstract boolean validateMaster(BjobHistory jobHistoryVO, MasterDetailObject masterDetailObj,
            Bsession bsession) throws CatalogException;
    
    public abstract boolean validateMultiThreadJob(BjobHistory jobHistoryVO, int maxNumberOfThreads,
    		int threadNumber, MasterDetailObject masterDetailObj, String customCode,
            Bsession bsession, boolean useJobPeriod, boolean checkDataChanged,
            boolean checkDuplicates) throws CatalogException;
    
    public abstract boolean validateMultiThreadBatch(Long jobHistoryId, Long batchNumber, ArrayList<Long> itemIdList, Bsession bsession)
    throws CatalogException;
    
    public abstract boolean validateFinalizeMultiThread(Long jobHistoryId,
			Bsession bsession) throws CatalogException;

    /**
     * Validates the customer data. Return true if successful.
     */
    public abstract boolean validateCustomer(BjobHistory jobHistoryVO, MasterDetailObject masterDetailObj,
            Bsession bsession) throws CatalogException;
    
    /**
     * Validates the item data.
     */
    public abstract boolean validateItem(CustomRepositoryItem customRepositoryVO, MasterDetailObject masterDetailObj, 
            Bsession epimSession, Session session) throws CatalogException;
    
    /**
     * Several BaseCatalog methods, such as validateExchangeTemplateJob, validateItemDataType and
     * the four-argument determineNewItemState, are not redeclared here; because the class is
     * abstract, concrete subclasses must still implement them.
     */
    public abstract boolean validateItem(CustomRepositoryItem customRepositoryVO, MasterDetailObject masterDetailObj, 
    	    Bsession epimSession) throws CatalogException;
    
    
    /**
     * Get the catalog validator object.
     */
    public abstract BaseCatalogValidator getValidator(MasterDetailObject masterDetailObj,
            Bsession bsession) throws CatalogException;
    
    /**
     * Determines the new state of an item from its current state and the
     * changed format attributes.
     */
    public abstract Long determineNewItemState(Long forState, ArrayList<ChangedFormatAttrObject> editAttrs, boolean handleAsNew)
    throws CatalogException;
    
    /**
     * Determines the overall state of the item.
     * @param item
     * @param bmasterRepositoryVO
     */
    public abstract int determineOverallState(CustomRepositoryItem item, BmasterRepository bmasterRepositoryVO);
    
    public abstract boolean setItemResponse(ArrayList<StatusCodeUtil> statuses, BmasterRepository bmasterRepositoryVO, String data, Bsession bsession)
    throws CatalogException;
    
    public abstract void setItemEditableState(CustomRepositoryItem representation, BmasterRepository bmasterRepositoryVO, Map<Long, BformatAttr> attributes); 
    
    public abstract void setStatusStrings(CustomRepositoryItem itemObj, Bsession bsession);
    
    public abstract ArrayList<String[]> getStateManagementList(boolean isDucGtin, Bsession bsession);
    
    /**
     * Locks values by category in a fixed order: a primary key attribute (pkeySeqNum above zero)
     * when notPk is set, else a core attribute (masterCoreInd 1) when notCore is set, else any
     * attribute when notOther is set. A primary key attribute with notPk false falls through to
     * the later tests, so notCore or notOther can still lock it. Only false is ever set, so values
     * already locked stay locked.
     */
    protected void setItemAttrNotEditable(Map<Long, BformatAttr> attributes, boolean notPk, boolean notCore, boolean notOther, HashMap<String, CustomFormatAttrValue> representation) {
    	if (attributes != null && representation != null) {
    		Iterator<Long> iter = attributes.keySet().iterator();
    		
    		while (iter.hasNext()) {
    			Long attrId = iter.next();
    			if (attrId != null) {
    				BformatAttr coreAttr = attributes.get(attrId);
    				// Values are keyed by "F_" plus the attribute id, e.g. id 42 looks up "F_42";
    				// attributes with no value in the map are skipped.
    				String key = "F_"+ attrId.toString();
    				CustomFormatAttrValue cfaVal = representation.get(key);
    				if (cfaVal != null) {
    					if (coreAttr.getPkeySeqNum() != null && coreAttr.getPkeySeqNum().intValue() > 0 && notPk) {
    						cfaVal.setIsEditable(false);
    					}
    					else {
    						if (coreAttr.getMasterCoreInd() != null && coreAttr.getMasterCoreInd().intValue() == 1 && notCore) {
    							cfaVal.setIsEditable(false);
    						}
    						else {
    							if (notOther) {
    								cfaVal.setIsEditable(false);
    							}
    						}
    					}
    				}
    			}
    			
    		}
    	}
    }
    
    /**
     * Set a single item to editable
     * @param key
     * @param representation
     */
    protected void setItemAttrEditable(boolean isEditable, String key, HashMap<String, CustomFormatAttrValue> representation) {
    	// Unlike setItemAttrNotEditable this can set either flag; it does nothing when the map is
    	// null or the key is absent.
    	if (representation != null) {
    		CustomFormatAttrValue cfaVal = representation.get(key);
    		if (cfaVal != null) {
    			cfaVal.setIsEditable(isEditable);
    		}
    	}
    }
    
    /* 
     * Returns true if the owner trading partner of the repository matches the sender.
     * 
     */
    protected boolean isRecipientState1(String from, BmasterRepository bmasterRepositoryVO)
    {
        boolean returnVal = false;
        // Returns false for a null or empty sender, a null repository, or a repository without an
        // owner trading partner.
        if (from != null && from.length() > 0 && bmasterRepositoryVO != null)
        {
            BtradingPartner btpVO = bmasterRepositoryVO.getBtradingPartnerByOwnerTradingPartnerId();
            if (btpVO != null)
            {
            
                // The owner's identification is compared ignoring case, so "abc" matches "ABC".
                if (btpVO.getIdentification().equalsIgnoreCase(from)) 
                {
                    returnVal = true;
                }
            }
        }
        return returnVal;
    }
    
    protected boolean expectingMultipleMsgs(String from)
    {
        // Always false here; subclasses can override this protected method to report otherwise.
        return false;
    }
    /*
     * Set the recipients state  
     * 
     */
    protected CustomRepositoryItem setRecordState(String from, CustomRepositoryItem itemObj, Long value)
    {
        // Sets the state on the passed item itself and returns that same object, so calls can be
        // chained.
        itemObj.setRecordState(value);
        return itemObj;
    }
    
    /**
     * Returns the associated recipients state
     * @param item
     */
    protected Long getRecordState(CustomRepositoryItem item)
    {
    	Long recipientState = null;
    	// Any exception while reading the state, including the NullPointerException for a null
    	// item, yields null instead of propagating.
    	try {
    		recipientState = item.getRecordState();
    	}
    	catch (Exception e) {
    		// no recipient state available; null is returned
    	}
		return recipientState;
    }
    
}
