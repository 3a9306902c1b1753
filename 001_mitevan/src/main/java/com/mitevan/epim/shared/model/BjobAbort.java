package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Value object for one abort row. Its identity is jobAbortId alone.
 */
public class BjobAbort extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "BjobAbort";

    public static final String ATTRIBUTE_jobAbortId = "jobAbortId";

    public static final String PRIMARY_KEY_COLUMN = "jobAbortId";

    private Long jobAbortId;


    public static final String ATTRIBUTE_abortInd = "abortInd";

    private Long abortInd;


    public static final String ATTRIBUTE_bjobs = "bjobs";

    /**
     * Empty by default, but the full constructor or setBjobs may replace it with null.
     */
    private Set<Bjob> bjobs = new HashSet<Bjob>(0);


    /**
    * Default initialized constructor
    */
    public BjobAbort() {
    }

    /**
    * MINIMAL Initialized Constructor
    */
    public BjobAbort(
        Long abortInd
    ) {
        this.abortInd = abortInd ;
    }

    /**
    * FULL Initialized Constructor
    */
    public BjobAbort(
        Long abortInd ,
        Set<Bjob> bjobs
    ) {
        this.abortInd = abortInd;
        
        // The caller's set is kept by reference, not copied.
        this.bjobs = bjobs ;
        
    }

    /**
     * return the jobAbortId
     */
    public Long getJobAbortId() {
        return this.jobAbortId;
    }

    /**
     * Set the jobAbortId
     */
    public void setJobAbortId(Long jobAbortId) {
        // Set even if they are the same
        this.jobAbortId = jobAbortId;
    }


    // Return the string representation for debugging purposes
    public String toString() {
        return new ToStringBuilder(this)
            .append("jobAbortId", this.getJobAbortId())
            .toString();
    }

    /*
     * Implementation of keyEquals
     */
    public boolean keyEquals(Object other) {
        if (!(other instanceof BjobAbort))
            return false;
        BjobAbort castOther = (BjobAbort) other;
        // Two records whose ids are both null compare key-equal.
        return new EqualsBuilder()
            .append(this.getJobAbortId(), castOther.getJobAbortId())
            .isEquals();
    }

    // Return the hash code for hashtables
    public int hashCode() {
        // Changing jobAbortId while the record is in a hash-based set leaves it in the wrong
        // bucket.
        return new HashCodeBuilder()
            .append(this.getJobAbortId())
            .toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        // 0 stands for "no key assigned yet".
        if(this.jobAbortId != null)
            return jobAbortId.longValue();
        else
            return 0;
    }
    
    public String getUUIDValue(){
        return this.uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_jobAbortId;
    }

    // Converts the camel-case key column to upper snake case, e.g. jobAbortId -> JOB_ABORT_ID
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;

        // Digits and other non-letters are dropped, and every later upper-case letter gets an
        // underscore before it.
        for(int index = 0; index < priKeyCol.length(); index++){
            char c = priKeyCol.charAt(index);
            Character ch = new Character(c);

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
     * return the abortInd
     */
    public Long getAbortInd() {
        return this.abortInd;
    }

    /**
     * Set the abortInd
     */
    public void setAbortInd(Long abortInd) {
        // Set even if they are the same
        this.abortInd = abortInd;
    }


    /**
     * return the bjobs
     */
    public Set<Bjob> getBjobs() {
        return this.bjobs;
    }

    /**
     * Set the bjobs
     */
    public void setBjobs(Set<Bjob> bjobs) {
        // Set even if they are the same
        this.bjobs = bjobs;
    }

}
