/*
 * Keeps the working state of each running validation job in one process-wide table keyed by job
 * id, reached through a single shared instance. A job is registered with setValidationJobSetting,
 * and its workers then read and update options, rule lists, date formats, code-set lookups,
 * counters and the abort flag by job id. For an unregistered id, getters return a default instead
 * of failing. The state also owns the correction-file writers: per-attribute files when the job's
 * type code is 1, or one temp file per repository when it is 2, opened lazily on first request. At
 * the end of a job, closeCorrectionFileWriterMap or genCorrectionSingleFile closes those writers,
 * zips the job's correction directory when there are attribute errors, and deletes the directory.
 * Those closing calls look the job up, so they must run before removeValidationJobSetting or clear
 * drops it.
 */
package com.mitevan.epim.shared.catalog.util;

import com.csvreader.CsvReader;
import com.mitevan.epim.shared.catalog.CatalogExportEngine;
import com.mitevan.epim.shared.logger.EPIMLogManager;
import com.mitevan.epim.shared.logger.EPIMLogger;
import com.mitevan.epim.shared.model.BcodeSetDetail;
import com.mitevan.epim.shared.model.BdynAssoc;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.BjobHistory;
import com.mitevan.epim.shared.model.Brule;
import com.mitevan.epim.shared.model.BuserPreference;
import com.mitevan.epim.shared.model.extensions.CustomValidationOptions;
import com.mitevan.epim.shared.model.extensions.MasterDetailObject;
import com.mitevan.epim.shared.util.EnvironmentManager;
import com.mitevan.epim.shared.util.FileUtility;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.mitevan.epim.shared.util.ZipUtility;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

public class ValidationJobSetting {
    /**
     * Shared by every job; the inner class logs correction-file failures through logger and reads
     * the fallback encoding from env under the key default.encoding.
     */
    protected static EPIMLogManager logManager = EPIMLogManager.getInstance();
    protected static EPIMLogger logger = logManager.getLogger("com.mitevan.epim.io");
    protected static EnvironmentManager env = EnvironmentManager.getInstance();
    
    /**
     * The synchronized methods lock on the instance they are called on, so they exclude one
     * another only for callers that go through getInstance().
     */
    private static ValidationJobSetting currentInstance = new ValidationJobSetting();
    /**
     * Hashtable locks each get and put on its own, so the unsynchronized getters can read without
     * the instance lock; steps that read and then change a job's state are done inside the
     * synchronized methods.
     */
    private static Hashtable<Long, ValidationJobSettingObj> validationJobCache = new Hashtable<Long, ValidationJobSettingObj>();

    public static ValidationJobSetting getInstance() {
        return currentInstance;
    }

    /**
     * Registers a job, replacing any state already stored under the same id, including its
     * writers, counters and abort flag. The code-set map and history record are stored by
     * reference, so later changes made through this class are visible to the caller's objects too.
     */
    public synchronized void setValidationJobSetting(Long jobId, BjobHistory validationHistoryVO,
            MasterDetailObject masterDetailObject, PrintWriter logFileWriter, Integer validationJobOption,
            Integer validationJobType, boolean fromSyncIn, HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap,
            boolean doDynamicAttrCheck, boolean applyBulkRules, long buildCorrectionFileTypeCode, long reportValidationLevel,
            BuserPreference validationUserPref) {
        ValidationJobSettingObj validationJobSettingObj = new ValidationJobSettingObj(validationHistoryVO,
                masterDetailObject, logFileWriter, validationJobOption, validationJobType, fromSyncIn, codeSetDetailLookupMap,
                doDynamicAttrCheck, applyBulkRules, buildCorrectionFileTypeCode, reportValidationLevel, validationUserPref);
        validationJobCache.put(jobId, validationJobSettingObj);
    }
    
    /**
     * Writers held in the job's state are not closed here. The closing methods find the job by id,
     * so they have to be called while it is still registered.
     */
    public synchronized void removeValidationJobSetting(Long jobId) {
        validationJobCache.remove(jobId);
    }
    
    /**
     * Drops the state of every job at once, with the same unclosed-writer rule as
     * removeValidationJobSetting.
     */
    public synchronized void clear() {
        validationJobCache.clear();
    }

    /**
     * Like the other getters, looks the job up and falls back to a default when the id is not
     * registered; here the default is null.
     */
    public MasterDetailObject getMasterDetailObject(Long jobId) {
        MasterDetailObject masterDetailObject = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            masterDetailObject = validationJobSettingObj.getMasterDetailObject();
        }
        return masterDetailObject;
    }

    /**
     * Returns the shared history record itself, so status and count changes made through this
     * class show up in it at once.
     */
    public BjobHistory getValidationHistoryVO(Long jobId) {
        BjobHistory validationHistoryVO = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            validationHistoryVO = validationJobSettingObj.getValidationHistoryVO();
        }
        return validationHistoryVO;
    }
    
    /**
     * Returns the total stored by the latest updateValidationHistoryCount. It is 0 before the
     * first update or for an unknown job, even if the history record already held a processing
     * count.
     */
    public long getNumProcessedItems(Long jobId) {
    	long answer = 0;
    	ValidationJobSettingObj vJobSettingObj = validationJobCache.get(jobId);
        if (vJobSettingObj != null) {
            answer = vJobSettingObj.getNumProcessedItems();
        }
        return answer;
    }
    
    /**
     * 0 both for an unknown job and for a job whose batch number was never set.
     */
    public int getLastBatchNum(Long jobId) {
    	int answer = 0;
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	answer = obj.getLastBatchNum();
        }
        return answer;
    }
    
    /**
     * The int result is 0 in every case, whether or not the job was found, so it carries no
     * status; the other int-returning setters below behave the same way.
     */
    public int setLastBatchNum(Long jobId,int num) {
        int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setLastBatchNum(num);
        }
        return answer;
    }
    
    public CustomValidationOptions getOptions(Long jobId) {
        CustomValidationOptions answer = null;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	answer = obj.getOptions();
        }
        return answer;
    }
    
    /**
     * For an unknown job the value is dropped, and no later registration will pick it up.
     */
    public void setOptions(Long jobId,CustomValidationOptions val) {
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	obj.setOptions(val);
        }
    }   
    
    public PrintWriter getCsvLogFileWriter(Long jobId) {
        PrintWriter answer = null;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	answer = obj.getCsvLogFileWriter();
        }
        return answer;
    }
    
    public void setCsvLogFileWriter(Long jobId,PrintWriter val) {
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	obj.setCsvLogFileWriter(val);
        }
    } 
    
    /**
     * Returns the header map as it was stored, with its key and value types left open.
     */
    public HashMap<?,?> getCsvHeader(Long jobId) {
        HashMap<?,?> answer = null;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	answer = obj.getCsvHeader();
        }
        return answer;
    }
    
    public void setCsvHeader(Long jobId, HashMap<?,?> val) {
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	obj.setCsvHeader(val);
        }
    } 
    
    /**
     * Defaults to true for an unknown job, the same as the field's initial value, unlike the
     * boolean getters further down that default to false.
     */
    public boolean getDoLogFileWrite(Long jobId) {
        boolean answer = true;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	answer = obj.getDoLogFileWrite();
        }
        return answer;
    }
    
    public void setDoLogFileWrite(Long jobId,boolean val) {
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	obj.setDoLogFileWrite(val);
        }
    } 
    
    /**
     * Defaults to 1, matching the field's initial value, rather than 0.
     */
    public int getValidateAtLevel(Long jobId) {
        int answer = 1;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	answer = obj.getValidateAtLevel();
        }
        return answer;
    }
    
    public void setValidateAtLevel(Long jobId,int val) {
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	obj.setValidateAtLevel(val);
        }
    } 
    
    public int setBulkRuleTableName(Long jobId, String val) {
        int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null) {
                obj.setBulkRuleTableName(val);
        }
        return answer;
    }
    
    public int setStatusTmpTableName(Long jobId, String val) {
        int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null) {
                obj.setStatusTmpTableName(val);
        }
        return answer;
    }    

    public int setValidationLevelTmpTableName(Long jobId, String val) {
        int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null) {
                obj.setValidationLevelTmpTableName(val);
        }
        return answer;
    }
    
    /**
     * Null for an unknown job and for a job whose table name was never set.
     */
    public String getValidationLevelTmpTableName(Long jobId) {
        String value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getValidationLevelTmpTableName();
        }
        return value;
    }
    /**
     * Locked because the inner map is created on first use and then filled. An association with an
     * id already present replaces the earlier one.
     */
    public synchronized int addDynAssoc(Long jobId, BdynAssoc dynAssoc) {
        int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	obj.setDynAssoc(dynAssoc);    
        }
        return answer;
    }
    
    /**
     * Files a code-set detail first under codeSetId and then under its code, creating the inner
     * map on first use. A second detail with the same code replaces the first; for example, adding
     * code RED to set 7 twice leaves one entry in map.get(7). The outer map comes from
     * registration and must be non-null, or the lookup throws NullPointerException.
     */
    public synchronized int addToCodeSetDetailLookupMap(Long jobId, Long codeSetId, BcodeSetDetail csd) {
        int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	HashMap<Long, HashMap<String, BcodeSetDetail>> map = obj.getCodeSetDetailLookupMap();
            HashMap<String, BcodeSetDetail> csdMap = map.get(codeSetId);
            if (csdMap != null){
                    csdMap.put(csd.getCode(), csd);
            } else {
                    csdMap = new HashMap<String, BcodeSetDetail>();
                    csdMap.put(csd.getCode(), csd);        
                    map.put(codeSetId, csdMap);
            }
            // These two calls store back the same map and state objects; the changes above were
            // already made in place.
            obj.setCodeSetDetailLookupMap(map);
            validationJobCache.put(jobId, obj);
        }
        return answer;
    }
    
    /**
     * The job's history record must be non-null. The status is written into the shared record, so
     * readers of getValidationHistoryVO see it straight away.
     */
    public void setHistoryObjStatus(Long jobId, Long status){
    	ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
        	BjobHistory history = obj.getValidationHistoryVO();
        	history.setStatus(status);
        	obj.setValidationHistoryVO(history);
        }
    }
    
    /**
     * Like the processed count, this is the running total after the latest update, not the batch
     * value.
     */
    public long getNumErrorItems(Long jobId) {
    	long answer = 0;
    	ValidationJobSettingObj vJobSettingObj = validationJobCache.get(jobId);
        if (vJobSettingObj != null) {
            answer = vJobSettingObj.getNumErrorItems();
        }
        return answer;
    }
    
    public long getNumAttrDataErrors(Long jobId) {
    	long answer = 0;
    	ValidationJobSettingObj vJobSettingObj = validationJobCache.get(jobId);
        if (vJobSettingObj != null) {
            answer = vJobSettingObj.getNumAttrDataErrors();
        }
        return answer;
    }

    public PrintWriter getLogFileWriter(Long jobId) {
        PrintWriter logFileWriter = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            logFileWriter = validationJobSettingObj.getLogFileWriter();
        }
        return logFileWriter;
    }

    /**
     * Adds the batch's counts to the totals held in the history record; the inner method shows the
     * arithmetic.
     */
    public synchronized void updateValidationHistoryCount(Long jobId, long proccesedItems, long errorItems,
            long attrDataErrors) {
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            validationJobSettingObj.updateValidationHistoryCount(proccesedItems, errorItems, attrDataErrors);
        }        
    }

    /**
     * Returns null, not FALSE, for an unknown job, so a caller that unboxes the result for an
     * unregistered id gets a NullPointerException.
     */
    public synchronized Boolean isAborted(Long jobId) {
        Boolean aborted = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            aborted = new Boolean(validationJobSettingObj.isAborted());
        }
        return aborted;
    }

    /**
     * Only raises a flag; running work stops only by polling isAborted, and an unknown id is
     * ignored.
     */
    public synchronized void abort(Long jobId) {
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            validationJobSettingObj.abort();
        }
    }

    public Integer getValidationJobOption(Long jobId) {
        Integer validationJobOption = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            validationJobOption = validationJobSettingObj.getValidationJobOption();
        }
        return validationJobOption;
    }

    public Integer getValidationJobType(Long jobId) {
        Integer validationJobType = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            validationJobType = validationJobSettingObj.getValidationJobType();
        }
        return validationJobType;
    }

    /**
     * The boolean getters from here on default to false for an unknown job.
     */
    public boolean getFromSyncIn(Long jobId) {
        boolean value = false;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getFromSyncIn();
        }
        return value;
    }

    public boolean getDoDynamicAttrCheck(Long jobId) {
        boolean value = false;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getDoDynamicAttrCheck();
        }
        return value;
    }

    public boolean getApplyBulkRules(Long jobId) {
        boolean value = false;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getApplyBulkRules();
        }
        return value;
    }

    public String getBulkRuleTableName(Long jobId) {
        String value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getBulkRuleTableName();
        }
        return value;
    }

    public String getStatusTmpTableName(Long jobId) {
        String value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getStatusTmpTableName();
        }
        return value;
    }

	public BuserPreference getValidationUserPref(Long jobId) {
        BuserPreference value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getValidationUserPref();
        }
        return value;
	}

    /**
     * Returns the live map given at registration, which addToCodeSetDetailLookupMap fills in
     * place.
     */
    public HashMap<Long, HashMap<String, BcodeSetDetail>> getCodeSetDetailLookupMap(Long jobId) {
        HashMap<Long, HashMap<String, BcodeSetDetail>> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getCodeSetDetailLookupMap();
        }
        return value;
    }

    /**
     * Null for an unknown job, before any association was added, or for an id that was never
     * added.
     */
    public BdynAssoc getDynAssoc(Long jobId, Long dynAssocId) {
        BdynAssoc value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getDynAssoc(dynAssocId);
        }
        return value;
    }

    /**
     * Locked so two threads asking for the same fid cannot both miss the writer cache and open the
     * file twice. Returns null for an unknown job, or when the job's type code is not 1.
     */
    public synchronized PrintWriter getCorrectionWriter(Long jobId, long fid, String fname, String path, String encoding,
            String headerRow) {
        PrintWriter pw = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            pw = validationJobSettingObj.getCorrectionFileWriter(new Long(fid), fname, path, encoding, headerRow);
        }
        return pw;
    }
    
    /**
     * Locked for the same reason, for the per-repository temp writer used when the type code is 2;
     * returns null otherwise.
     */
    public synchronized PrintWriter getSingleCorrectionFileWriter(Long jobId, long repoId, String path,
            String encoding, String headerRow) {
        PrintWriter pw = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            pw = validationJobSettingObj.getSingleCorrectionFileWriter(new Long(repoId), path, encoding, headerRow);
        }
        return pw;
    }

    /**
     * Closes the per-attribute writers and packages the correction directory, but only when the
     * job's type code is 1.
     */
    public synchronized void closeCorrectionFileWriterMap(Long jobId, String path) {
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            validationJobSettingObj.closeCorrectionFileWriterMap(path);
        }
    }
    
    /**
     * Merges each repository's temp file into its final correction file and packages the
     * directory, but only when the type code is 2.
     */
    public synchronized void genCorrectionSingleFile(Long jobId, HashMap<Long, HashMap<String,String>> repoToAttrNameMap, String path, String fileName, String encoding) {
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
        	validationJobSettingObj.genCorrectionSingleFile(repoToAttrNameMap, path, fileName, encoding);
        }
    }

    /**
     * 0 for an unknown job, which matches neither 1 nor 2, so neither correction-file mode
     * applies.
     */
    public long getBuildCorrectionFileTypeCode(Long jobId) {
        long value = 0;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getBuildCorrectionFileTypeCode();
        }
        return value;
    }

    public long getReportValidationLevel(Long jobId) {
        long value = 0;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getReportValidationLevel();
        }
        return value;
    }
    
    /**
     * This getter and the ones below return the stored object itself, so a caller that fills the
     * returned map or list changes the job's state directly.
     */
    public OrderedHashMap<Long, BformatAttr> getSummaryAttrListMap(Long jobId) {
    	OrderedHashMap<Long, BformatAttr> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getSummaryAttrListMap();
        }
        return value;
    }
    
    public int setSummaryAttrListMap(Long jobId, OrderedHashMap<Long, BformatAttr> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setSummaryAttrListMap(value);
        }
		return answer;
    }
    
    public HashMap<String, FastDateFormat> getValidYearFormatsMap(Long jobId) {
    	HashMap<String, FastDateFormat> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getValidYearFormatsMap();
        }
        return value;
    }
    
    public int setValidYearFormatsMap(Long jobId, HashMap<String, FastDateFormat> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setValidYearFormatsMap(value);
        }
		return answer;
    }


    public HashMap<String, FastDateFormat> getValidTimestampFormatsMap(Long jobId) {
    	HashMap<String, FastDateFormat> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getValidTimestampFormatsMap();
        }
        return value;
    }
    
    public int setValidTimestampFormatsMap(Long jobId, HashMap<String, FastDateFormat> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setValidTimestampFormatsMap(value);
        }
		return answer;
    }
    
    public HashMap<String, FastDateFormat> getValidDateFormatsMap(Long jobId) {
    	HashMap<String, FastDateFormat> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getValidDateFormatsMap();
        }
        return value;
    }
    
    public int setValidDateFormatsMap(Long jobId, HashMap<String, FastDateFormat> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setValidDateFormatsMap(value);
        }
		return answer;
    }

    /**
     * Null until set; no default format is built for the job.
     */
    public FastDateFormat getThisDateTimeFormat(Long jobId) {
    	FastDateFormat value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getThisDateTimeFormat();
        }
        return value;
    }
    
    public int setThisDateTimeFormat(Long jobId, FastDateFormat value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setThisDateTimeFormat(value);
        }
		return answer;
    }
    
    public FastDateFormat getThisDateFormat(Long jobId) {
    	FastDateFormat value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getThisDateFormat();
        }
        return value;
    }
    
    public int setThisDateFormat(Long jobId, FastDateFormat value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setThisDateFormat(value);
        }
		return answer;
    }
    
    public HashMap<Long, Collection<Brule>> getAttrValidationRuleHash(Long jobId) {
    	HashMap<Long, Collection<Brule>> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getAttrValidationRuleHash();
        }
        return value;
    }
    
    public int setAttrValidationRuleHash(Long jobId, HashMap<Long, Collection<Brule>> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setAttrValidationRuleHash(value);
        }
		return answer;
    }
    
    public List<Brule> getNormalizationRuleList(Long jobId) {
    	List<Brule> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getNormalizationRuleList();
        }
        return value;
    }
    
    public int setNormalizationRuleList(Long jobId, List<Brule> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setNormalizationRuleList(value);
        }
		return answer;
    }
    
    public List<Brule> getBulkRuleList(Long jobId) {
    	List<Brule> value = null;
        ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            value = validationJobSettingObj.getBulkRuleList();
        }
        return value;
    }
    
    public int setBulkRuleList(Long jobId, List<Brule> value) {
    	int answer = 0;
        ValidationJobSettingObj obj = validationJobCache.get(jobId);
        if (obj != null){
                obj.setBulkRuleList(value);
        }
		return answer;
    }
    
    /**
     * Returns the job's live per-repository map, creating and storing it on first request, so
     * names the caller adds are kept. For an unknown job, a new map that is never stored comes
     * back, and anything added to it is lost.
     */
    public synchronized HashMap<String,String> getRepoErrorAttrNamesMap(Long jobId,Long repoId) {
    	ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
            return validationJobSettingObj.getRepoErrorAttrNamesMap(repoId); 
        }
        return new HashMap<String,String>();
    }
    
    /**
     * Follows the same live-or-detached rule as the overload above. The result has the same shape
     * as the repoToAttrNameMap parameter of genCorrectionSingleFile.
     */
    public HashMap<Long, HashMap<String,String>> getRepoErrorAttrNamesMap(Long jobId) {
    	ValidationJobSettingObj validationJobSettingObj = validationJobCache.get(jobId);
        if (validationJobSettingObj != null) {
             return validationJobSettingObj.getRepoErrorAttrNamesMap(); 
        }
        return new HashMap<Long, HashMap<String,String>>();
    }

    /**
     * Holds one job's state in the table. Most members are plain accessors; the logic lives in the
     * counter update and the correction-file methods.
     */
    private class ValidationJobSettingObj {
        private BjobHistory validationHistoryVO;
        private MasterDetailObject masterDetailObject;
        private PrintWriter logFileWriter;
        /**
         * Maps fid to writer for type code 1, one file per fid. A null value is stored when
         * opening the file failed.
         */
        private HashMap<Long, PrintWriter> correctionFileWriterMap = new HashMap<Long, PrintWriter>();
        /**
         * Maps repository id to the writer of its temp file for type code 2;
         * genCorrectionSingleFile walks these keys.
         */
        private HashMap<Long, PrintWriter> correctionSingleFileWriterMap = new HashMap<Long, PrintWriter>();
        /**
         * 1 selects per-attribute correction files and 2 a single merged file per repository. Any
         * other value turns off both modes.
         */
        private long buildCorrectionFileTypeCode = 0;
        private long reportValidationLevel = 0;
        /**
         * Maps repository id to attribute names; callers fill it through getRepoErrorAttrNamesMap.
         */
        private HashMap<Long, HashMap<String,String> > repoErrorAttrNamesMap = new HashMap<Long,HashMap<String,String> >(); 

        private boolean aborted = false;

        private Integer validationJobOption = null;
        private Integer validationJobType = null;
        private boolean fromSyncIn = false;
        private HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap = null;
        /**
         * Created on the first setDynAssoc call, so it stays null until then.
         */
        private HashMap<Long, BdynAssoc> dynAssocMap = null;
        private boolean doDynamicAttrCheck = true;
        private boolean applyBulkRules = false;
        private String bulkRuleTableName = null;
        private String statusTmpTableName = null;
        private String validationLevelTmpTableName = null;
        
        private CustomValidationOptions options = null;
        private BuserPreference validationUserPref = null;
        
        private HashMap<?,?> csvHeader = null;
        private PrintWriter csvLogFileWriter = null;
        private  boolean doLogFileWrite = true;
        
        private int validateAtLevel = 1;
        
        private  HashMap<Long, Collection<Brule>> attrValidationRuleHash = new HashMap<Long, Collection<Brule>>();
	    private  List<Brule> normalizationRuleList = new ArrayList<Brule>();
	    private  List<Brule> bulkRuleList = new ArrayList<Brule>();
	    private  FastDateFormat thisDateTimeFormat = null;
	    private  FastDateFormat thisDateFormat = null;
	    private  HashMap<String,FastDateFormat> validDateFormatsMap = new HashMap<String,FastDateFormat>();
	    private  HashMap<String,FastDateFormat> validTimestampFormatsMap = new HashMap<String,FastDateFormat>();
	    private  HashMap<String,FastDateFormat> validYearFormatsMap = new HashMap<String,FastDateFormat>();
	    private  OrderedHashMap<Long,BformatAttr> summaryAttrListMap = new OrderedHashMap<Long,BformatAttr>(); 
	        
	    /**
	     * Copies of the history record's counters after the latest update; 0 until then.
	     */
	    private long numProcessedItems = 0;
	    private long numErrorItems = 0;
	    private long numAttrDataErrors = 0;
	    private int lastBatchNum = 0;
	    
	    /**
	     * Stores the passed objects by reference. Rule lists, formats, table names, options and
	     * counters keep their initial values until their setters run.
	     */
	    public ValidationJobSettingObj(BjobHistory validationHistoryVO, MasterDetailObject masterDetailObject,
                PrintWriter logFileWriter,  Integer validationJobOption, Integer validationJobType,
                boolean fromSyncIn, HashMap<Long, HashMap<String, BcodeSetDetail>> codeSetDetailLookupMap, boolean doDynamicAttrCheck, boolean applyBulkRules, 
                long buildCorrectionFileTypeCode, long reportValidationLevel, BuserPreference validationUserPref) {
            this.validationHistoryVO = validationHistoryVO;
            this.masterDetailObject = masterDetailObject;
            this.logFileWriter = logFileWriter;
            this.validationJobOption = validationJobOption;
            this.validationJobType = validationJobType;
            this.fromSyncIn = fromSyncIn;
            this.codeSetDetailLookupMap = codeSetDetailLookupMap;
            this.doDynamicAttrCheck = doDynamicAttrCheck;
            this.applyBulkRules = applyBulkRules;
            this.correctionFileWriterMap = new HashMap<Long, PrintWriter>();
            this.buildCorrectionFileTypeCode = buildCorrectionFileTypeCode;
            this.reportValidationLevel = reportValidationLevel;
            this.validationUserPref = validationUserPref;
        }

	    public OrderedHashMap<Long, BformatAttr> getSummaryAttrListMap() {
	    	return this.summaryAttrListMap;
	    }
	    
	    public void setSummaryAttrListMap(OrderedHashMap<Long, BformatAttr> value) {
	    	this.summaryAttrListMap = value;
	    }
	        
	    public HashMap<String,FastDateFormat> getValidYearFormatsMap() {
	    	return this.validYearFormatsMap;
	    }
	    
	    public void setValidYearFormatsMap(HashMap<String,FastDateFormat> value) {
	    	this.validYearFormatsMap = value;
	    }

	    public HashMap<String,FastDateFormat> getValidTimestampFormatsMap() {
	    	return this.validTimestampFormatsMap;
	    }
	    
	    public void setValidTimestampFormatsMap(HashMap<String,FastDateFormat> value) {
	    	this.validTimestampFormatsMap = value;
	    }
	    
	    public HashMap<String,FastDateFormat> getValidDateFormatsMap() {
	    	return this.validDateFormatsMap;
	    }
	    
	    public void setValidDateFormatsMap(HashMap<String,FastDateFormat> value) {
	    	this.validDateFormatsMap = value;
	    }
	    
	    public FastDateFormat getThisDateTimeFormat() {
	    	return this.thisDateTimeFormat;
	    }
	    
	    public void setThisDateTimeFormat(FastDateFormat value) {
	    	this.thisDateTimeFormat = value;
	    }
	    
	    public FastDateFormat getThisDateFormat() {
	    	return this.thisDateFormat;
	    }
	    
	    public void setThisDateFormat(FastDateFormat value) {
	    	this.thisDateFormat = value;
	    }
	    
	    public HashMap<Long, Collection<Brule>> getAttrValidationRuleHash() {
	    	return this.attrValidationRuleHash;
	    }
	    
	    public void setAttrValidationRuleHash(HashMap<Long, Collection<Brule>> value) {
	    	this.attrValidationRuleHash = value;
	    }
	    
	    public List<Brule> getNormalizationRuleList() {
	    	return this.normalizationRuleList;
	    }
	    
	    public void setNormalizationRuleList(List<Brule> value) {
	    	this.normalizationRuleList = value;
	    }
	    
	    public List<Brule> getBulkRuleList() {
	    	return this.bulkRuleList;
	    }
	    
	    public void setBulkRuleList(List<Brule> value) {
	    	this.bulkRuleList = value;
	    }
	    
        public HashMap<?,?> getCsvHeader() {
                return csvHeader;
        }
        
        public void setCsvHeader(HashMap<?,?> val) {
        	csvHeader = val;
        }
        
        public PrintWriter getCsvLogFileWriter() {
            return csvLogFileWriter;
        }
        
        public void setCsvLogFileWriter(PrintWriter val) {
        	csvLogFileWriter = val;
        }
        
        public boolean getDoLogFileWrite() {
            return doLogFileWrite;
        }
        
        public void setDoLogFileWrite(boolean val) {
        	doLogFileWrite = val;
        }
        
        public int getValidateAtLevel() {
            return validateAtLevel;
        }
        
        public void setValidateAtLevel(int val) {
        	validateAtLevel = val;
        }
        
        public CustomValidationOptions getOptions() {
            return options;
        }
        
        public void setOptions(CustomValidationOptions val) {
        	options = val;
        }
               
        public String getBulkRuleTableName() {
            return this.bulkRuleTableName;
        }

        public void setBulkRuleTableName(String str) {
            this.bulkRuleTableName = str;
        }

        public String getStatusTmpTableName() {
                return statusTmpTableName;
        }

        public void setStatusTmpTableName(String statusTmpTableName) {
                this.statusTmpTableName = statusTmpTableName;
        }

        public String getValidationLevelTmpTableName() {
                return validationLevelTmpTableName;
        }

        public void setValidationLevelTmpTableName(String tmpTableName) {
        		this.validationLevelTmpTableName = tmpTableName;
        }

		public BuserPreference getValidationUserPref() {
			return validationUserPref;
		}
		

	    public HashMap<Long, HashMap<String, BcodeSetDetail>> getCodeSetDetailLookupMap(){
	            return this.codeSetDetailLookupMap;
	    }
	    
	    public void setCodeSetDetailLookupMap(HashMap<Long, HashMap<String, BcodeSetDetail>> map){
	            this.codeSetDetailLookupMap = map ;
	    }

        /**
         * Null both before any association has been added and for an id that was never added.
         */
        public BdynAssoc getDynAssoc(Long dynAssocId) {
            BdynAssoc da = null;
            if (this.dynAssocMap != null) {
            	da = this.dynAssocMap.get(dynAssocId);
            }

            return da;
        }

        /**
         * The association must be non-null. Its id is the key, so one with an existing id replaces
         * the earlier entry.
         */
        public void setDynAssoc(BdynAssoc da) {
            if (this.dynAssocMap == null) {
            	this.dynAssocMap = new HashMap<Long, BdynAssoc>();
            }
            this.dynAssocMap.put(da.getDynAssocId(), da);
        }
        
        public long getNumProcessedItems() {
        	return this.numProcessedItems;
        }
        
		public int getLastBatchNum() {
			return lastBatchNum;
		}
		public void setLastBatchNum(int num) {
			lastBatchNum = num;
		}
        
        public long getNumErrorItems() {
        	return this.numErrorItems;
        }
        
        public long getNumAttrDataErrors() {
        	return this.numAttrDataErrors;
        }

        public boolean getFromSyncIn() {
            return this.fromSyncIn;
        }

        public boolean getDoDynamicAttrCheck() {
            return this.doDynamicAttrCheck;
        }

        public boolean getApplyBulkRules() {
            return this.applyBulkRules;
        }

        public PrintWriter getLogFileWriter() {
            return this.logFileWriter;
        }

        public MasterDetailObject getMasterDetailObject() {
            return this.masterDetailObject;
        }

        public BjobHistory getValidationHistoryVO() {
            return this.validationHistoryVO;
        }

        public void setValidationHistoryVO(BjobHistory validationHistoryVO) {
            this.validationHistoryVO = validationHistoryVO;
        }

        /**
         * Treats a missing history count as 0, adds the batch's count, and writes the sum both
         * into the history record and into the copy field. For example, a stored processing count
         * of 100 plus a batch of 25 gives 125, and a null error count plus a batch of 3 gives 3.
         * The history record must be non-null.
         */
        public void updateValidationHistoryCount(long proccesedItems, long errorItems, long attrDataErrors) {
            proccesedItems += ((this.validationHistoryVO.getProcessingCount() != null) ? this.validationHistoryVO
                    .getProcessingCount().longValue() : 0);
            errorItems += ((this.validationHistoryVO.getNumItemErrors() != null) ? this.validationHistoryVO
                    .getNumItemErrors().longValue() : 0);
            attrDataErrors += ((this.validationHistoryVO.getNumAttrErrors() != null) ? this.validationHistoryVO
                    .getNumAttrErrors().longValue() : 0);
            this.validationHistoryVO.setProcessingCount(new Long(proccesedItems));
            this.validationHistoryVO.setNumItemErrors(new Long(errorItems));
            this.validationHistoryVO.setNumAttrErrors(new Long(attrDataErrors));
            this.numProcessedItems = proccesedItems;
            this.numErrorItems = errorItems;
            this.numAttrDataErrors = attrDataErrors;
        }

        public boolean isAborted() {
            return this.aborted;
        }

        public void abort() {
            this.aborted = true;
        }

        public Integer getValidationJobOption() {
            return this.validationJobOption;
        }

        public Integer getValidationJobType() {
            return this.validationJobType;
        }
        
        /**
         * Acts only for type code 1. Each writer is closed in its own try, so one failure does not
         * leave the rest open. The map is then emptied, so later getCorrectionFileWriter calls
         * would open fresh writers.
         */
        public void closeCorrectionFileWriterMap(String path) {
            if (this.buildCorrectionFileTypeCode == 1) {
                try {
                    Iterator iterator = correctionFileWriterMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                            Map.Entry<Long, PrintWriter> entry = (Map.Entry<Long, PrintWriter>) iterator.next();
                            try {
                                    // Null entries come from writers that failed to open.
                                    if (entry.getValue() != null) {
                                            entry.getValue().close();
                                    }
                            } catch (Exception ex) {
                            }
                    }
                    this.correctionFileWriterMap.clear();
                    // The correction files sit in a directory named after the history filename
                    // under path, and the zip is written beside it with .zip added to that name.
                    String fullPathDirToZip = FileUtility.getValidPathString(path) + FileUtility.getValidPathString(this.validationHistoryVO.getFilename());
                    String fullPathZipFileName = FileUtility.getValidPathString(path) +  this.validationHistoryVO.getFilename()+".zip";
                    try {
                        // No zip is made when there are no attribute errors. A null count throws
                        // on unboxing; the catch logs it and the finally block still runs.
                        if (this.validationHistoryVO.getNumAttrErrors() > 0) {
                            ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                        }
                    } catch (Exception e) {
                        logger.severe("Error creating zip file package for validation correction files", e);
                    } finally {
                        /* remove the dir with correction files under it */
                        try {
                            // Runs whether or not zipping worked, so the loose files are removed
                            // either way; a failed delete is only logged.
                            FileUtility.deleteFile(fullPathDirToZip);
                        } catch (Exception e) {
                            logger.severe("Error deleting validation correction file temp folder", e);
                        }
                    }
                } catch (Exception e) {
                    logger.severe(e);
                } 
            }
        }
        
        /**
         * Acts only for type code 2. For each repository that got a temp writer, it reads the temp
         * CSV back and rewrites it with one column per attribute name. It then zips and removes
         * the working directory.
         */
        public void genCorrectionSingleFile(HashMap<Long, HashMap<String,String>> repoToAttrNameMap, String path, String fileName, String encoding) {
            if (this.buildCorrectionFileTypeCode == 2) {
            	boolean hasCorrectionFile = false;
                try {
                	Iterator<Long> repoIDIter = correctionSingleFileWriterMap.keySet().iterator();
                	Long repoId = null;
                	PrintWriter pw = null;
                	HashMap<String,String> attrNameMap = null;  
                	CsvReader csvReader = null;
                	String[] inputHeaders = null;
                	ArrayList<String> attrHeaderList = null;
                	StringBuffer newHeaderBuf = null;
                	HashMap<String,String> identifierColMap = null;
                	int i;
                	String attrName = "";
                	String attrNameJsonHeader = "";
                	String errorHeader = "";
                	Iterator<String> iter = null;
                	StringBuffer rowBuf = null;
                	String header = "";
                	String cellVal = "";
                	Object cellObj = null;
                	String attrJsonStr = "";
                	String tempFilePath = "";
                	String correctionFilePath = "";
                	JSONObject jsonObj = null;
                	int j;
                	long startTime = System.currentTimeMillis();
                	long cnt = 0;
        			while (repoIDIter.hasNext()) {
        				// Set as soon as any repository had a writer, even if that repository then
        				// produces no final file.
        				hasCorrectionFile = true;
        				startTime = System.currentTimeMillis();
        				cnt = 0;
        				repoId = repoIDIter.next();
        				pw = correctionSingleFileWriterMap.get(repoId);
        				// Closing first flushes the buffered temp rows to disk before they are
        				// read back.
        				try {
                			if (pw != null) {
                				pw.close();
                			}
                		} catch (Exception ex) {
                		}
    					// A repository with no attribute names gets no final file; its temp file
    					// goes when the directory is deleted below.
    					attrNameMap = repoToAttrNameMap.get(repoId);
    					if (attrNameMap != null && attrNameMap.size() > 0) {
    						try {
    							correctionFilePath = FileUtility.getValidPathString(path) +  FileUtility.getValidPathString(fileName);
    							Charset charset = null; 
    							// The default is applied to the parameter itself, so it stays in
    							// force for the later repositories in this loop.
    							if (encoding == null || encoding.equals("")) {
            						encoding = env.getConfig("default.encoding", "US-ASCII");
            					}
            					try {
            						// An unknown name leaves charset null and the failure is only
            						// printed. The same name then reaches the OutputStreamWriter
            						// below, which throws for it, and the outer catch logs that.
            						charset = Charset.forName(encoding);
            					} catch(Exception ee) {
            						ee.printStackTrace();
            					}            							
    							// This name must match the one built in
    							// getSingleCorrectionFileWriter. Both take the id prefix from the
    							// map key and the repository name from the master detail object.
    							// If the temp file is not found, the failure is logged for this
    							// repository.
    							tempFilePath = correctionFilePath + FileUtility.getValidFileName(repoId  + "_TMP_" + this.masterDetailObject.getMasterRepository().getName() + ".csv"); 
    							csvReader = new CsvReader(tempFilePath, ',', charset);            							
    	    					
    							// The temp header lists identifier columns first, then a JSON
    							// column of attribute values, then an error column. So it needs at
    							// least two columns; fewer makes the index lookups below throw,
    							// and the outer catch logs that.
    							csvReader.readHeaders();
    	    					inputHeaders = csvReader.getHeaders();
    	    					attrHeaderList = new ArrayList<String>();
    	    					newHeaderBuf = new StringBuffer();
    	    					identifierColMap = new HashMap<String,String>();
    	    					attrName = "";
    	    					// Copies the identifier headers and records them, so the attribute
    	    					// loop below does not add them again as extra columns.
    	    					for (i=0; i < inputHeaders.length-2;i++) {
    	    						attrName = inputHeaders[i];
    	    						newHeaderBuf.append(CatalogExportEngine.format(attrName));
    	    						newHeaderBuf.append(",");
    	    						identifierColMap.put(attrName, "1");
    	    					}    	
    	    					attrNameJsonHeader = inputHeaders[inputHeaders.length-2];
    	    					errorHeader = inputHeaders[inputHeaders.length-1];
    	    					// Attribute columns follow HashMap key order, which is not fixed.
    	    					// Every row reuses the same attrHeaderList order, so the headers
    	    					// and cells stay aligned.
    	    					iter = attrNameMap.keySet().iterator();
    	    					while (iter.hasNext()) {
    	    						attrName = iter.next();
    	    						if (identifierColMap.get(attrName) != null) continue;
    	    						attrHeaderList.add(attrName);
    	    						newHeaderBuf.append(CatalogExportEngine.format(attrName));
    	    						newHeaderBuf.append(",");
    	    					}
    	    					// For example, temp headers SKU,Name,ATTRS,ERRORS with attribute
    	    					// names Name, Color and Size give SKU,Name,Color,Size,ERRORS, or
    	    					// Size before Color. Name is not repeated because it is already an
    	    					// identifier column.
    	    					newHeaderBuf.append(CatalogExportEngine.format(errorHeader));    	    					
    	    					// Opened in append mode, so an existing file of this name keeps
    	    					// its content and this header is written after it.
    	    					FileOutputStream out = new FileOutputStream(correctionFilePath + FileUtility.getValidFileName(repoId  +"_" + this.masterDetailObject.getMasterRepository().getName() + ".csv") , true);
    	    					// Auto-flush makes each println push its row out to the file.
    	    					pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
    	    					pw.println(newHeaderBuf.toString());    	    					
    	                    	rowBuf = null;
    	                    	header = "";
    	                    	cellVal = "";
    	                    	cellObj = null;
    	                    	attrJsonStr = "";
    	                    	jsonObj = null;
    	                    	// cnt counts the temp rows read and is reported in the timing
    	                    	// line.
    	                    	while (csvReader.readRecord()) {
    	                    		cnt++;
    	    	    				rowBuf = new StringBuffer();
    	    	    				for (i=0; i < inputHeaders.length-2;i++) {
    	    	    					header = inputHeaders[i];
    	    	    					cellVal = csvReader.get(header);
    	    	    					rowBuf.append(CatalogExportEngine.format(cellVal));
    	    	    					rowBuf.append(",");
    	    	    				}    	
    	    	    				attrJsonStr = csvReader.get(attrNameJsonHeader);
    	    	    				jsonObj = null;
    	    	    				// A row with no JSON value gets empty cells in every attribute
    	    	    				// column.
    	    	    				if (attrJsonStr != null) {
    	    	    					jsonObj = new JSONObject(attrJsonStr);
    	    	    				}
    	    	    				for (j=0; j < attrHeaderList.size();j++) {
    	    	    					attrName = attrHeaderList.get(j);
    	    	    					cellVal = "";
    	    	    					// An attribute absent from the row's JSON becomes an empty
    	    	    					// cell, and a present value is written with toString. With
    	    	    					// the headers above, a row A1, Widget, {"Color":"Red"},
    	    	    					// bad size comes out as A1,Widget,Red,,bad size.
    	    	    					if (jsonObj != null && jsonObj.has(attrName)) {
    	    		    					cellObj = jsonObj.get(attrName);	
    	    		    					if (cellObj != null) {
    	    		    						cellVal = cellObj.toString();
    	    		    					}
    	    	    					}
    	    	    					rowBuf.append(CatalogExportEngine.format(cellVal));
    	    	    					rowBuf.append(",");
    	    	    				}
    	    	                	cellVal = csvReader.get(errorHeader);  
    	    	    				rowBuf.append(CatalogExportEngine.format(cellVal));
    	    	                	pw.println(rowBuf.toString());
    	    	                	rowBuf = null;
    	                        }
    	                    	// The reader and the writer are closed before the temp file is
    	                    	// deleted, so the file is no longer open when it goes.
    	                    	csvReader.close();
    	                    	pw.flush();
    	                    	pw.close();
    	                    	
    	                    	try {                            
    	                            FileUtility.deleteFile(tempFilePath);
    	                        } catch (Exception e) {
    	                        	e.printStackTrace();
    	                            logger.severe("Error deleting validation correction temp file temp "+tempFilePath,e);
    	                        }
    						} catch (Exception ex0) {
    							ex0.printStackTrace();
    							logger.severe("Error creating validation single correction file", ex0);
    						}
    						// Logged at severe level, and also printed to standard error, for
    						// every repository that had attribute names, even when building its
    						// file failed. The time is measured from the start of this
    						// repository's loop step.
    						logger.severe("TIME INFO: Generate validation single correction file Ptime="+(System.currentTimeMillis() - startTime)+ " recode count = "+cnt);
    	                    System.err.println("TIME INFO: Generate validation single correction file Ptime="+(System.currentTimeMillis() - startTime)+ " recode count = "+cnt);
        				}
        			}
        			// Emptied so these temp writers are not handled again. The zip and delete
        			// steps that follow use the same rules as closeCorrectionFileWriterMap.
        			correctionSingleFileWriterMap.clear();
                    String fullPathDirToZip = FileUtility.getValidPathString(path) + FileUtility.getValidPathString(this.validationHistoryVO.getFilename());
                    String fullPathZipFileName = FileUtility.getValidPathString(path) +  this.validationHistoryVO.getFilename()+".zip";
                    try {
                        if (this.validationHistoryVO.getNumAttrErrors() > 0) {
                            ZipUtility.zip(fullPathDirToZip, fullPathZipFileName, false);
                        }
                    } catch (Exception e) {
                        logger.severe("Error creating zip file package for validation correction files", e);
                    } finally {
                        /* remove the dir with correction files under it */
                        try {
                            FileUtility.deleteFile(fullPathDirToZip);
                        } catch (Exception e) {
                            logger.severe("Error deleting validation correction file temp folder", e);
                        }
                    }
                } catch (Exception e) {
                    logger.severe(e);
                } 
                // With no temp writers at all, the history record's filename is cleared, so it no
                // longer names a correction package.
                if (!hasCorrectionFile) {
                	validationHistoryVO.setFilename(null);
                }
            }
        }

        /**
         * Acts only for type code 1 and returns null otherwise. It keeps one writer per fid and
         * names the file after the history's master repository id and attrName. The header row is
         * written only when the writer is first opened.
         */
        public PrintWriter getCorrectionFileWriter(Long fid, String attrName, String path, String encoding, String headerRow) {
            PrintWriter pw = null;
            if (this.buildCorrectionFileTypeCode == 1) {
                pw = this.correctionFileWriterMap.get(fid);
                if (pw == null) {
                    try {
                        String correctionFilePath = FileUtility.getValidPathString(path) +  FileUtility.getValidPathString(this.validationHistoryVO.getFilename());
                        // Opened in append mode inside the job's correction directory; if opening
                        // fails here, pw stays null.
                        FileOutputStream out = new FileOutputStream(correctionFilePath + FileUtility.getValidFileName(this.validationHistoryVO.getBmasterRepository().getMasterRepositoryId()  +"_" + attrName + ".csv") , true);
                        // Falls back from the requested encoding to the configured default, and
                        // from that to the platform default. Only an unknown name triggers the
                        // fallback; the encoding must not be null.
                        try {
                                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
                        } catch (UnsupportedEncodingException e) {
                            try {
                                String defaultEncoding = env.getConfig("default.encoding", "US-ASCII");
                                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, defaultEncoding)), true);
                            } catch (UnsupportedEncodingException e1) {
                                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
                            }
                        }
                        pw.println(headerRow);
                    } catch (IOException ioe) {
                        logger.severe("Error creating validation correction file", ioe);
                    }
                    // A null writer stored after a failure reads back as a miss, so the next call
                    // for this fid tries to open the file again.
                    this.correctionFileWriterMap.put(fid, pw);
                }
            }
            return pw;
        }
        
        /**
         * Acts only for type code 2 and returns null otherwise. It keeps one temp writer per
         * repository, with the same encoding fallback as getCorrectionFileWriter. headerRow must
         * end with the attribute JSON column and the error column that genCorrectionSingleFile
         * reads.
         */
        public PrintWriter getSingleCorrectionFileWriter(Long repoId, String path, String encoding, String headerRow) {
            PrintWriter pw = null;
            if (this.buildCorrectionFileTypeCode == 2) {
                pw = this.correctionSingleFileWriterMap.get(repoId);
                if (pw == null) {
                    try {
                        String correctionFilePath = FileUtility.getValidPathString(path) +  FileUtility.getValidPathString(this.validationHistoryVO.getFilename());
                        // Built from repoId and the master detail object's repository name.
                        // genCorrectionSingleFile must build the same name to find the file.
                        FileOutputStream out = new FileOutputStream(correctionFilePath + FileUtility.getValidFileName(repoId  +"_TMP_" + this.masterDetailObject.getMasterRepository().getName() + ".csv") , true);          
                        try {
                                pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, encoding)), true);
                        } catch (UnsupportedEncodingException e) {
                                 try {
                                        String defaultEncoding = env.getConfig("default.encoding", "US-ASCII");
                                        pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, defaultEncoding)), true);
                                } catch (UnsupportedEncodingException e1) {
                                        pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out)), true);
                                }
                        }
                        pw.println(headerRow);
                    } catch (IOException ioe) {
                        logger.severe("Error creating validation correction file", ioe);
                    }
                    // The same retry-after-failure rule as for the per-attribute map applies here.
                    this.correctionSingleFileWriterMap.put(repoId, pw);
                }
            }
            return pw;
        }

        public long getBuildCorrectionFileTypeCode() {
            return this.buildCorrectionFileTypeCode;
        }

        public long getReportValidationLevel() {
            return this.reportValidationLevel;
        }
        
        /**
         * Creates and stores both levels on demand, so the caller always gets a stored map it can
         * add names to.
         */
        public HashMap<String,String> getRepoErrorAttrNamesMap(Long repoId) {
       		if (this.repoErrorAttrNamesMap == null) {
    			this.repoErrorAttrNamesMap = new HashMap<Long,HashMap<String,String> >(); 
    		}
    		HashMap<String,String> errorAttrNamesMap = this.repoErrorAttrNamesMap.get(repoId);
    		if (errorAttrNamesMap == null) {
    			errorAttrNamesMap = new HashMap<String,String>();
    			this.repoErrorAttrNamesMap.put(repoId, errorAttrNamesMap);
    		}
    		return errorAttrNamesMap;
    	}
    	
    	    public HashMap<Long, HashMap<String,String>> getRepoErrorAttrNamesMap() {
        		if (this.repoErrorAttrNamesMap == null) {
        			this.repoErrorAttrNamesMap = new HashMap<Long,HashMap<String,String> >(); 
        		}
        		return this.repoErrorAttrNamesMap;
        	}
    }

}
