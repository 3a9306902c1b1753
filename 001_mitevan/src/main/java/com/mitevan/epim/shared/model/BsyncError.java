/*
 * Records one sync error: the job and repository ids, up to five key column values held as
 * strings, an item id, and a set of BsyncErrorValue entries that carry per-attribute values. It is
 * a BaseValueObject keyed by syncErrorId. It has property-name constants for each column and key
 * helpers in property, SQL and primitive form. keyEquals and hashCode use only syncErrorId, which
 * stays null until setSyncErrorId is called.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsyncError extends BaseValueObject implements java.io.Serializable {

    public static final String ENTITY_NAME = "BsyncError";

    /** DB Column Mappings **/
    public static final String ATTRIBUTE_syncErrorId = "syncErrorId";
    public static final String PRIMARY_KEY_COLUMN = "syncErrorId";
    private Long syncErrorId;

    public static final String ATTRIBUTE_jobId = "jobId";
    private Long jobId;

    public static final String ATTRIBUTE_repositoryId = "repositoryId";
    private Long repositoryId;

    public static final String ATTRIBUTE_pkCol1Value = "pkCol1Value";
    /**
     * The five pkCol values are independent nullable strings. pltItemId sits between the first and
     * second of them in field order and in the full constructor's parameter order.
     */
    private String pkCol1Value;

    public static final String ATTRIBUTE_pltItemId = "pltItemId";
    private Long pltItemId;

    public static final String ATTRIBUTE_pkCol2Value = "pkCol2Value";
    private String pkCol2Value;

    public static final String ATTRIBUTE_pkCol3Value = "pkCol3Value";
    private String pkCol3Value;

    public static final String ATTRIBUTE_pkCol4Value = "pkCol4Value";
    private String pkCol4Value;

    public static final String ATTRIBUTE_pkCol5Value = "pkCol5Value";
    private String pkCol5Value;

    /** DB Table References **/
    public static final String ATTRIBUTE_bsyncErrorValues = "bsyncErrorValues";
    /**
     * Empty by default. The full constructor stores the caller's set reference in its place, and
     * the jobId constructor keeps the empty set.
     */
    private Set<BsyncErrorValue> bsyncErrorValues = new HashSet<BsyncErrorValue>(0);

    public BsyncError() {}

    /**
     * Sets only jobId. The id, repositoryId, pltItemId and the five pkCol values stay null, and
     * bsyncErrorValues stays the empty set.
     */
    public BsyncError(Long jobId) {
        this.jobId = jobId;
    }

    /**
     * Takes jobId, repositoryId, pkCol1Value, pltItemId, then pkCol2Value to pkCol5Value. Several
     * neighbouring parameters share a type, so misplaced arguments still compile.
     */
    public BsyncError(Long jobId, Long repositoryId, String pkCol1Value, Long pltItemId, String pkCol2Value, String pkCol3Value, String pkCol4Value, String pkCol5Value, Set<BsyncErrorValue> bsyncErrorValues) {
        this.jobId = jobId;
        this.repositoryId = repositoryId;
        this.pkCol1Value = pkCol1Value;
        this.pltItemId = pltItemId;
        this.pkCol2Value = pkCol2Value;
        this.pkCol3Value = pkCol3Value;
        this.pkCol4Value = pkCol4Value;
        this.pkCol5Value = pkCol5Value;
        this.bsyncErrorValues = bsyncErrorValues;
    }

    public Long getSyncErrorId() { return this.syncErrorId; }

    public void setSyncErrorId(Long syncErrorId) {
        this.syncErrorId = syncErrorId;
    }

    public String toString() {
        return new ToStringBuilder(this).append("syncErrorId", getSyncErrorId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BsyncError))
            return false;
        BsyncError castOther = (BsyncError) other;
        // Two errors with null ids compare key-equal, so unsaved errors cannot be told apart by
        // this method.
        return new EqualsBuilder().append(this.getSyncErrorId(), castOther.getSyncErrorId()).isEquals();
    }

    public int hashCode() {
        // Hashes only the id, so an unsaved error hashes differently once its id is assigned.
        return new HashCodeBuilder().append(this.getSyncErrorId()).toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        // Returns 0 for a null id rather than unboxing it.
        if (syncErrorId != null) {
            return syncErrorId;
        } else {
            return 0L;
        }
    }

    public String getUUIDValue(){
        return uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_syncErrorId;
    }

    // Converts the camel-case key name to an upper-case SQL column name with underscores
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // Maps "syncErrorId" to "SYNC_ERROR_ID" by upper-casing each letter and inserting an
        // underscore before each interior capital.
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else {
                if (Character.isLowerCase(chr)) {
                    retString += c.toString().toUpperCase();
                } else if (Character.isUpperCase(chr)) {
                    retString += "_" + c.toString().toUpperCase();
                }
            }
        }
        return retString;
    }

    public Long getJobId() {
        return this.jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getRepositoryId() {
        return this.repositoryId;
    }

    public void setRepositoryId(Long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getPkCol1Value() {
        return this.pkCol1Value;
    }

    public void setPkCol1Value(String pkCol1Value) {
        this.pkCol1Value = pkCol1Value;
    }

    public Long getPltItemId() {
        return this.pltItemId;
    }

    public void setPltItemId(Long pltItemId) {
        this.pltItemId = pltItemId;
    }

    public String getPkCol2Value() {
        return this.pkCol2Value;
    }

    public void setPkCol2Value(String pkCol2Value) {
        this.pkCol2Value = pkCol2Value;
    }

    public String getPkCol3Value() {
        return this.pkCol3Value;
    }

    public void setPkCol3Value(String pkCol3Value) {
        this.pkCol3Value = pkCol3Value;
    }

    public String getPkCol4Value() {
        return this.pkCol4Value;
    }

    public void setPkCol4Value(String pkCol4Value) {
        this.pkCol4Value = pkCol4Value;
    }

    public String getPkCol5Value() {
        return this.pkCol5Value;
    }

    public void setPkCol5Value(String pkCol5Value) {
        this.pkCol5Value = pkCol5Value;
    }

    /**
     * Returns the stored set itself, so changes the caller makes alter this error's values
     * directly.
     */
    public Set<BsyncErrorValue> getBsyncErrorValues() {
        return this.bsyncErrorValues;
    }

    public void setBsyncErrorValues(Set<BsyncErrorValue> bsyncErrorValues) {
        this.bsyncErrorValues = bsyncErrorValues;
    }
}
