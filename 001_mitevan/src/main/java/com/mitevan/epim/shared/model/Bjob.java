package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Value object for one job row. Its identity is jobId alone: keyEquals, hashCode and toString read
 * only that field.
 */
public class Bjob extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "Bjob";

    public static final String ATTRIBUTE_jobId = "jobId";

    public static final String PRIMARY_KEY_COLUMN = "jobId";

    /**
     * No constructor sets jobId, so it stays null until setJobId is called. Until then
     * getPrimaryKeyValue reports 0.
     */
    private Long jobId;


    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

    private BmasterRepository bmasterRepository;

    public static final String ATTRIBUTE_bview = "bview";

    private Bview bview;

    public static final String ATTRIBUTE_bjobAbort = "bjobAbort";

    private BjobAbort bjobAbort;

    public static final String ATTRIBUTE_autoInterval = "autoInterval";

    private Long autoInterval;

    public static final String ATTRIBUTE_autoSeedTime = "autoSeedTime";

    private Timestamp autoSeedTime;

    public static final String ATTRIBUTE_jobTypeCode = "jobTypeCode";

    private String jobTypeCode;

    public static final String ATTRIBUTE_reclock = "reclock";

    private Long reclock;

    public static final String ATTRIBUTE_nextExecutionTime = "nextExecutionTime";

    private Timestamp nextExecutionTime;

    public static final String ATTRIBUTE_status = "status";

    private Long status;

    public static final String ATTRIBUTE_autoExecuteInd = "autoExecuteInd";

    private Long autoExecuteInd;

    public static final String ATTRIBUTE_transmitFileInd = "transmitFileInd";

    private Long transmitFileInd;

    public static final String ATTRIBUTE_custRepositoryList = "custRepositoryList";

    private String custRepositoryList;

    public static final String ATTRIBUTE_errorRetryCounter = "errorRetryCounter";

    private Long errorRetryCounter;

    public static final String ATTRIBUTE_userId = "userId";

    private Long userId;

    public static final String ATTRIBUTE_additionalXmlData = "additionalXmlData";

    private String additionalXmlData;

    public static final String ATTRIBUTE_startTime = "startTime";

    private Timestamp startTime;

    public static final String ATTRIBUTE_appserverJndi = "appserverJndi";

    private String appserverJndi;

    public static final String ATTRIBUTE_batchInd = "batchInd";

    private Long batchInd;

    public static final String ATTRIBUTE_priority = "priority";

    private Long priority;

    public static final String ATTRIBUTE_dependentJobs = "dependentJobs";

    private String dependentJobs;


    public static final String ATTRIBUTE_bmigrationObjs = "bmigrationObjs";

    /**
     * Starts as an empty set so a job built with either the default or the minimal constructor
     * never returns null here. The full constructor and the setter can still replace it with null.
     */
    private Set<BmigrationObj> bmigrationObjs = new HashSet<BmigrationObj>(0);


    public static final String ATTRIBUTE_bjobHistories = "bjobHistories";

    /**
     * Same rule as bmigrationObjs: empty by default, but the full constructor or the setter may
     * store null.
     */
    private Set<BjobHistory> bjobHistories = new HashSet<BjobHistory>(0);


    /**
    * Default initialized constructor
    */
    public Bjob() {
    }

    /**
    * MINIMAL Initialized Constructor
    */
    public Bjob(
        String jobTypeCode ,
        Long autoExecuteInd
    ) {
        // Every other field, including both sets' defaults, keeps its initial value.
        this.jobTypeCode = jobTypeCode ;
        this.autoExecuteInd = autoExecuteInd ;
    }

    /**
    * FULL Initialized Constructor
    */
    public Bjob(
        BmasterRepository bmasterRepository ,
        Bview bview ,
        BjobAbort bjobAbort ,
        Long autoInterval ,
        Timestamp autoSeedTime ,
        String jobTypeCode ,
        Long reclock ,
        Timestamp nextExecutionTime ,
        Long status ,
        Long autoExecuteInd ,
        Long transmitFileInd ,
        String custRepositoryList ,
        Long errorRetryCounter ,
        Long userId ,
        String additionalXmlData ,
        Timestamp startTime ,
        String appserverJndi ,
        Long batchInd ,
        Set<BmigrationObj> bmigrationObjs ,
        Set<BjobHistory> bjobHistories
    ) {
        // priority, dependentJobs and jobId are not parameters here, so they stay null after this
        // constructor.
        this.bmasterRepository = bmasterRepository;
        this.bview = bview;
        this.bjobAbort = bjobAbort;
        this.autoInterval = autoInterval;
        this.autoSeedTime = autoSeedTime;
        this.jobTypeCode = jobTypeCode;
        this.reclock = reclock;
        this.nextExecutionTime = nextExecutionTime;
        this.status = status;
        this.autoExecuteInd = autoExecuteInd;
        this.transmitFileInd = transmitFileInd;
        this.custRepositoryList = custRepositoryList;
        this.errorRetryCounter = errorRetryCounter;
        this.userId = userId;
        this.additionalXmlData = additionalXmlData;
        this.startTime = startTime;
        this.appserverJndi = appserverJndi;
        this.batchInd = batchInd;
        
        // The caller's set is stored as given, not copied, so later changes through either
        // reference affect this job. A null argument replaces the empty default.
        this.bmigrationObjs = bmigrationObjs ;
        
        this.bjobHistories = bjobHistories ;
        
    }

    /**
     * return the jobId
     */
    public Long getJobId() {
        return this.jobId;
    }

    /**
     * Set the jobId
     */
    public void setJobId(Long jobId) {
        // Set even if they are the same
        this.jobId = jobId;
    }


    // Return the string representation for debugging purposes
    public String toString() {
        // Only the key is printed, so the related repository, view, abort record and the sets are
        // never walked when logging.
        return new ToStringBuilder(this)
            .append("jobId", this.getJobId())
            .toString();
    }

    /*
     * Implementation of keyEquals
     */
    public boolean keyEquals(Object other) {
        // instanceof is false for null, so a null argument returns false. A subclass instance can
        // still match.
        if (!(other instanceof Bjob))
            return false;
        Bjob castOther = (Bjob) other;
        // EqualsBuilder treats two null ids as equal, so two jobs that have no id yet compare
        // key-equal.
        return new EqualsBuilder()
            .append(this.getJobId(), castOther.getJobId())
            .isEquals();
    }

    // Return the hash code for hashtables
    public int hashCode() {
        // The hash comes from jobId only. If the id is set after the job is put into a hash-based
        // set, the job ends up in the wrong bucket and lookups for it fail.
        return new HashCodeBuilder()
            .append(this.getJobId())
            .toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        // A missing id maps to 0, so 0 here means the job has no key yet.
        if(this.jobId != null)
            return jobId.longValue();
        else
            return 0;
    }
    
    public String getUUIDValue(){
        // uuid is a field inherited from BaseValueObject. This class never sets it.
        return this.uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_jobId;
    }

    // Converts the camel-case key column to upper snake case, e.g. jobId -> JOB_ID
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;

        // Letters are upper-cased one by one, and an underscore goes before each upper-case letter
        // after the first. Characters that are neither lower nor upper case, such as digits or
        // underscores, are dropped. With "jobId" the result is J, O, B, then "_I", then D, giving
        // "JOB_ID".
        for(int index = 0; index < priKeyCol.length(); index++){
            char c = priKeyCol.charAt(index);
            Character ch = new Character(c);

            // The first character never gets a leading underscore, even when it is upper case.
            if(index == 0)
                retString += ch.toString().toUpperCase();
            else
                if(Character.isLowerCase(c))
                    retString += ch.toString().toUpperCase();
                else
                    if(Character.isUpperCase(c))
                        retString += "_" + ch.toString().toUpperCase();
        }
        return retString;

    }

    /**
     * return the bmasterRepository
     */
    public BmasterRepository getBmasterRepository() {
        return this.bmasterRepository;
    }

    /**
     * Set the bmasterRepository
     */
    public void setBmasterRepository(BmasterRepository bmasterRepository) {
        // Set even if they are the same
        this.bmasterRepository = bmasterRepository;
    }

    /**
     * return the bview
     */
    public Bview getBview() {
        return this.bview;
    }

    /**
     * Set the bview
     */
    public void setBview(Bview bview) {
        // Set even if they are the same
        this.bview = bview;
    }

    /**
     * return the bjobAbort
     */
    public BjobAbort getBjobAbort() {
        return this.bjobAbort;
    }

    /**
     * Set the bjobAbort
     */
    public void setBjobAbort(BjobAbort bjobAbort) {
        // Set even if they are the same
        this.bjobAbort = bjobAbort;
    }

    /**
     * return the autoInterval
     */
    public Long getAutoInterval() {
        return this.autoInterval;
    }

    /**
     * Set the autoInterval
     */
    public void setAutoInterval(Long autoInterval) {
        // Set even if they are the same
        this.autoInterval = autoInterval;
    }

    /**
     * return the autoSeedTime
     */
    public Timestamp getAutoSeedTime() {
        return this.autoSeedTime;
    }

    /**
     * Set the autoSeedTime
     */
    public void setAutoSeedTime(Timestamp autoSeedTime) {
        // Set even if they are the same
        this.autoSeedTime = autoSeedTime;
    }

    /**
     * return the jobTypeCode
     */
    public String getJobTypeCode() {
        return this.jobTypeCode;
    }

    /**
     * Set the jobTypeCode
     */
    public void setJobTypeCode(String jobTypeCode) {
        // Set even if they are the same
        this.jobTypeCode = jobTypeCode;
    }

    /**
     * return the reclock
     */
    public Long getReclock() {
        return this.reclock;
    }

    /**
     * Set the reclock
     */
    public void setReclock(Long reclock) {
        // Set even if they are the same
        this.reclock = reclock;
    }

    /**
     * return the nextExecutionTime
     */
    public Timestamp getNextExecutionTime() {
        return this.nextExecutionTime;
    }

    /**
     * Set the nextExecutionTime
     */
    public void setNextExecutionTime(Timestamp nextExecutionTime) {
        // Set even if they are the same
        this.nextExecutionTime = nextExecutionTime;
    }

    /**
     * return the status
     */
    public Long getStatus() {
        return this.status;
    }

    /**
     * Set the status
     */
    public void setStatus(Long status) {
        // Set even if they are the same
        this.status = status;
    }

    /**
     * return the autoExecuteInd
     */
    public Long getAutoExecuteInd() {
        return this.autoExecuteInd;
    }

    /**
     * Set the autoExecuteInd
     */
    public void setAutoExecuteInd(Long autoExecuteInd) {
        // Set even if they are the same
        this.autoExecuteInd = autoExecuteInd;
    }

    /**
     * return the transmitFileInd
     */
    public Long getTransmitFileInd() {
        return this.transmitFileInd;
    }

    /**
     * Set the transmitFileInd
     */
    public void setTransmitFileInd(Long transmitFileInd) {
        // Set even if they are the same
        this.transmitFileInd = transmitFileInd;
    }

    /**
     * return the custRepositoryList
     */
    public String getCustRepositoryList() {
        return this.custRepositoryList;
    }

    /**
     * Set the custRepositoryList
     */
    public void setCustRepositoryList(String custRepositoryList) {
        // Set even if they are the same
        this.custRepositoryList = custRepositoryList;
    }

    /**
     * return the errorRetryCounter
     */
    public Long getErrorRetryCounter() {
        return this.errorRetryCounter;
    }

    /**
     * Set the errorRetryCounter
     */
    public void setErrorRetryCounter(Long errorRetryCounter) {
        // Set even if they are the same
        this.errorRetryCounter = errorRetryCounter;
    }

    /**
     * return the userId
     */
    public Long getUserId() {
        return this.userId;
    }

    /**
     * Set the userId
     */
    public void setUserId(Long userId) {
        // Set even if they are the same
        this.userId = userId;
    }

    /**
     * return the additionalXmlData
     */
    public String getAdditionalXmlData() {
        return this.additionalXmlData;
    }

    /**
     * Set the additionalXmlData
     */
    public void setAdditionalXmlData(String additionalXmlData) {
        // Set even if they are the same
        this.additionalXmlData = additionalXmlData;
    }

    /**
     * return the startTime
     */
    public Timestamp getStartTime() {
        return this.startTime;
    }

    /**
     * Set the startTime
     */
    public void setStartTime(Timestamp startTime) {
        // Set even if they are the same
        this.startTime = startTime;
    }

    /**
     * return the appserverJndi
     */
    public String getAppserverJndi() {
        return this.appserverJndi;
    }

    /**
     * Set the appserverJndi
     */
    public void setAppserverJndi(String appserverJndi) {
        // Set even if they are the same
        this.appserverJndi = appserverJndi;
    }

    /**
     * return the batchInd
     */
    public Long getBatchInd() {
        return this.batchInd;
    }

    /**
     * Set the batchInd
     */
    public void setBatchInd(Long batchInd) {
        // Set even if they are the same
        this.batchInd = batchInd;
    }

    /**
     * return the priority
     */
    public Long getPriority() {
        return this.priority;
    }

    /**
     * Set the priority
     */
    public void setPriority(Long value) {
        // Set even if they are the same
        this.priority = value;
    }

    /**
     * return the dependentJobs
     */
    public String getDependentJobs() {
        return this.dependentJobs;
    }

    /**
     * Set the dependentJobs
     */
    public void setDependentJobs(String value) {
        // Set even if they are the same
        this.dependentJobs = value;
    }


    /**
     * return the bmigrationObjs
     */
    public Set<BmigrationObj> getBmigrationObjs() {
        return this.bmigrationObjs;
    }

    /**
     * Set the bmigrationObjs
     */
    public void setBmigrationObjs(Set<BmigrationObj> bmigrationObjs) {
        // Set even if they are the same
        this.bmigrationObjs = bmigrationObjs;
    }


    /**
     * return the bjobHistories
     */
    public Set<BjobHistory> getBjobHistories() {
        return this.bjobHistories;
    }

    /**
     * Set the bjobHistories
     */
    public void setBjobHistories(Set<BjobHistory> bjobHistories) {
        // Set even if they are the same
        this.bjobHistories = bjobHistories;
    }

}
