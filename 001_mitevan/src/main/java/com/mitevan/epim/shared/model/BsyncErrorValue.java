/*
 * Holds one attribute-level value attached to a BsyncError, pairing a format attribute id with an
 * error value string, as a BaseValueObject keyed by syncErrorValueId. The parent BsyncError is
 * referenced directly. This class does not add itself to the parent's bsyncErrorValues set, so the
 * caller must keep both sides consistent. keyEquals and hashCode compare only the id.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsyncErrorValue extends BaseValueObject implements java.io.Serializable {

    public static final String ENTITY_NAME = "BsyncErrorValue";

    /** DB Column Mappings **/
    public static final String ATTRIBUTE_syncErrorValueId = "syncErrorValueId";
    public static final String PRIMARY_KEY_COLUMN = "syncErrorValueId";
    private Long syncErrorValueId;

    public static final String ATTRIBUTE_bsyncError = "bsyncError";
    /**
     * Is the back-reference to the owning BsyncError. The two-argument constructor leaves it null
     * until setBsyncError is called.
     */
    private BsyncError bsyncError;

    public static final String ATTRIBUTE_formatAttrId = "formatAttrId";
    /**
     * Is held as a plain id rather than as a BformatAttr object, so no format attribute is loaded
     * through this field.
     */
    private Long formatAttrId;

    public static final String ATTRIBUTE_errorValue = "errorValue";
    private String errorValue;

    public BsyncErrorValue() {}

    public BsyncErrorValue(Long formatAttrId, String errorValue) {
        this.formatAttrId = formatAttrId;
        this.errorValue = errorValue;
    }

    public BsyncErrorValue(BsyncError bsyncError, Long formatAttrId, String errorValue) {
        this.bsyncError = bsyncError;
        this.formatAttrId = formatAttrId;
        this.errorValue = errorValue;
    }

    public Long getSyncErrorValueId() { return this.syncErrorValueId; }

    public void setSyncErrorValueId(Long syncErrorValueId) {
        this.syncErrorValueId = syncErrorValueId;
    }

    public String toString() {
        return new ToStringBuilder(this).append("syncErrorValueId", getSyncErrorValueId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BsyncErrorValue))
            return false;
        BsyncErrorValue castOther = (BsyncErrorValue) other;
        // Two values with null ids compare equal, so unsaved values always match each other.
        return new EqualsBuilder().append(this.getSyncErrorValueId(), castOther.getSyncErrorValueId()).isEquals();
    }

    public int hashCode() {
        // Hashes the id alone, so the hash shifts when the id is first set.
        return new HashCodeBuilder().append(this.getSyncErrorValueId()).toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        // Returns 0 while the id is null, so callers get no unboxing failure.
        if (syncErrorValueId != null) {
            return syncErrorValueId;
        } else {
            return 0L;
        }
    }

    public String getUUIDValue(){
        return uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_syncErrorValueId;
    }

    // Converts the camel-case key name to an upper-case SQL column name with underscores
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // Converts "syncErrorValueId" to "SYNC_ERROR_VALUE_ID": the first letter is upper-cased,
        // and an underscore goes before each interior capital.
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

    public BsyncError getBsyncError() {
        return this.bsyncError;
    }

    public void setBsyncError(BsyncError bsyncError) {
        this.bsyncError = bsyncError;
    }

    public Long getFormatAttrId() {
        return this.formatAttrId;
    }

    public void setFormatAttrId(Long formatAttrId) {
        this.formatAttrId = formatAttrId;
    }

    public String getErrorValue() {
        return this.errorValue;
    }

    public void setErrorValue(String errorValue) {
        this.errorValue = errorValue;
    }
}
