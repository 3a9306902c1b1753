/*
 * Holds the metadata of one column of a remote table as a serializable value object. That metadata
 * covers its owning BpltRmtTable, several naming forms, remote and mapped types, size figures,
 * ordinal and key position, indicator flags and audit stamps. Identity rests on
 * pltRmtTableColumnId alone: toString, keyEquals, hashCode and getPrimaryKeyValue read only that
 * id, and getSQLPrimaryKeyName derives an upper-case underscored column name from its attribute
 * constant. No constructor assigns the id, so it must be set through setPltRmtTableColumnId before
 * those methods tell instances apart. Localized name and description come from base-class lookups,
 * with the plain fields as fallback.
 */
package com.mitevan.epim.shared.model;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpltRmtTableColumn extends com.mitevan.epim.shared.model.core.BaseValueObject
        implements java.io.Serializable {

    /**
     * Returned unchanged by getEntityName and spelled the same as the class's simple name.
     */
    public static final String ENTITY_NAME = "BpltRmtTableColumn";

    /**
     * Each ATTRIBUTE_ constant spells its field's name exactly, so a property can be referred to
     * by string without the accessors.
     */
    public static final String ATTRIBUTE_pltRmtTableColumnId = "pltRmtTableColumnId";
    /**
     * Aliases the id attribute name, which is the same string getPrimaryKeyName returns and
     * getSQLPrimaryKeyName converts.
     */
    public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pltRmtTableColumnId;
    /**
     * Stays null until setPltRmtTableColumnId is called, because none of the three constructors
     * assign it.
     */
    private Long pltRmtTableColumnId;

    public static final String ATTRIBUTE_bpltRmtTable = "bpltRmtTable";
    private BpltRmtTable bpltRmtTable;

    public static final String ATTRIBUTE_fqname = "fqname";
    private String fqname;

    public static final String ATTRIBUTE_name = "name";
    private String name;

    public static final String ATTRIBUTE_quotedFqname = "quotedFqname";
    private String quotedFqname;

    public static final String ATTRIBUTE_description = "description";
    private String description;

    public static final String ATTRIBUTE_rmtDataType = "rmtDataType";
    private String rmtDataType;

    public static final String ATTRIBUTE_dataType = "dataType";
    private String dataType;

    public static final String ATTRIBUTE_jdbcType = "jdbcType";
    private String jdbcType;

    public static final String ATTRIBUTE_colPrecision = "colPrecision";
    private Long colPrecision;

    public static final String ATTRIBUTE_colLength = "colLength";
    private Long colLength;

    public static final String ATTRIBUTE_colScale = "colScale";
    private Long colScale;

    public static final String ATTRIBUTE_colRadix = "colRadix";
    private Long colRadix;

    public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
    private Long sequenceNum;

    public static final String ATTRIBUTE_nullInd = "nullInd";
    private Long nullInd;

    public static final String ATTRIBUTE_pkSeq = "pkSeq";
    private Long pkSeq;

    public static final String ATTRIBUTE_colDefault = "colDefault";
    private String colDefault;

    public static final String ATTRIBUTE_validInd = "validInd";
    private Long validInd;

    public static final String ATTRIBUTE_identityColumnInd = "identityColumnInd";
    private Long identityColumnInd;

    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    private java.sql.Timestamp creationDatetime;

    public static final String ATTRIBUTE_createdBy = "createdBy";
    private Long createdBy;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private java.sql.Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;

    public static final String ATTRIBUTE_physicalName = "physicalName";
    private String physicalName;

    public BpltRmtTableColumn() {
    }

    /**
     * Only fqname is set; the id, the owning table and every other field stay null.
     */
    public BpltRmtTableColumn(String fqname) {
        this.fqname = fqname;
    }

    /**
     * Assigns every field except pltRmtTableColumnId, so a column built here still has a null id
     * and key-equals any other id-less column.
     */
    public BpltRmtTableColumn(
            BpltRmtTable bpltRmtTable,
            String fqname,
            String name,
            String quotedFqname,
            String description,
            String rmtDataType,
            String dataType,
            String jdbcType,
            Long colPrecision,
            Long colLength,
            Long colScale,
            Long colRadix,
            Long sequenceNum,
            Long nullInd,
            Long pkSeq,
            String colDefault,
            Long validInd,
            Long identityColumnInd,
            java.sql.Timestamp creationDatetime,
            Long createdBy,
            java.sql.Timestamp lastUpdateDatetime,
            Long lastUpdateBy,
            String physicalName
    ) {
        this.bpltRmtTable = bpltRmtTable;
        this.fqname = fqname;
        this.name = name;
        this.quotedFqname = quotedFqname;
        this.description = description;
        this.rmtDataType = rmtDataType;
        this.dataType = dataType;
        this.jdbcType = jdbcType;
        this.colPrecision = colPrecision;
        this.colLength = colLength;
        this.colScale = colScale;
        this.colRadix = colRadix;
        this.sequenceNum = sequenceNum;
        this.nullInd = nullInd;
        this.pkSeq = pkSeq;
        this.colDefault = colDefault;
        this.validInd = validInd;
        this.identityColumnInd = identityColumnInd;
        this.creationDatetime = creationDatetime;
        this.createdBy = createdBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.physicalName = physicalName;
    }

    public Long getPltRmtTableColumnId() {
        return pltRmtTableColumnId;
    }

    public void setPltRmtTableColumnId(Long pltRmtTableColumnId) {
        this.pltRmtTableColumnId = pltRmtTableColumnId;
    }

    /**
     * Prints only the id, so two columns that differ in every other field look alike here while
     * their ids are unset.
     */
    public String toString() {
        return new ToStringBuilder(this)
            .append(ATTRIBUTE_pltRmtTableColumnId, getPltRmtTableColumnId())
            .toString();
    }


    /**
     * EqualsBuilder treats two null ids as equal, so two instances without ids are key-equal,
     * while one null and one set id are not.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof BpltRmtTableColumn) ) return false;
        BpltRmtTableColumn castOther = (BpltRmtTableColumn) other;
        return new EqualsBuilder()
            .append(this.getPltRmtTableColumnId(), castOther.getPltRmtTableColumnId())
            .isEquals();
    }

    /**
     * Hashes the same single value keyEquals compares, so key-equal pairs hash alike; every
     * id-less instance gets the same fixed hash.
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getPltRmtTableColumnId())
            .toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null id comes back as 0, so callers cannot tell an unset id from a stored id of 0.
     */
    public long getPrimaryKeyValue() {
        if ( pltRmtTableColumnId != null )
            return pltRmtTableColumnId.longValue();
        return 0;
    }

    /**
     * No uuid is declared in this class, so this reads a member inherited through BaseValueObject,
     * and nothing in this class changes it.
     */
    public String getUUIDValue() {
        return uuid;
    }

    public String getPrimaryKeyName() {
        return ATTRIBUTE_pltRmtTableColumnId;
    }


    /**
     * Turns the camelCase attribute name into upper case with an underscore before each capital;
     * for example, "pltRmtTableColumnId" yields "PLT_RMT_TABLE_COLUMN_ID".
     */
    public String getSQLPrimaryKeyName() {
        String retString = "";
        String priKeyCol = ATTRIBUTE_pltRmtTableColumnId;
        // Characters that are neither lower nor upper case, such as digits or underscores, match
        // no branch and are dropped from the result.
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            // The first character is upper-cased without an underscore even when it is already a
            // capital, so the result never starts with "_".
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

    public BpltRmtTable getBpltRmtTable() {
        return bpltRmtTable;
    }

    public void setBpltRmtTable(BpltRmtTable aBpltRmtTable) {
        bpltRmtTable = aBpltRmtTable;
    }


    public String getFqname() {
        return fqname;
    }

    public void setFqname(String fqname) {
        this.fqname = fqname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuotedFqname() {
        return quotedFqname;
    }

    public void setQuotedFqname(String quotedFqname) {
        this.quotedFqname = quotedFqname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRmtDataType() {
        return rmtDataType;
    }

    public void setRmtDataType(String rmtDataType) {
        this.rmtDataType = rmtDataType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getJdbcType() {
        return jdbcType;
    }

    public void setJdbcType(String jdbcType) {
        this.jdbcType = jdbcType;
    }

    public Long getColPrecision() {
        return colPrecision;
    }

    public void setColPrecision(Long colPrecision) {
        this.colPrecision = colPrecision;
    }

    public Long getColLength() {
        return colLength;
    }

    public void setColLength(Long colLength) {
        this.colLength = colLength;
    }

    public Long getColScale() {
        return colScale;
    }

    public void setColScale(Long colScale) {
        this.colScale = colScale;
    }

    public Long getColRadix() {
        return colRadix;
    }

    public void setColRadix(Long colRadix) {
        this.colRadix = colRadix;
    }

    public Long getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public Long getNullInd() {
        return nullInd;
    }

    public void setNullInd(Long nullInd) {
        this.nullInd = nullInd;
    }

    public Long getPkSeq() {
        return pkSeq;
    }

    public void setPkSeq(Long pkSeq) {
        this.pkSeq = pkSeq;
    }

    public String getColDefault() {
        return colDefault;
    }

    public void setColDefault(String colDefault) {
        this.colDefault = colDefault;
    }

    public Long getValidInd() {
        return validInd;
    }

    public void setValidInd(Long validInd) {
        this.validInd = validInd;
    }

    public Long getIdentityColumnInd() {
        return identityColumnInd;
    }

    public void setIdentityColumnInd(Long identityColumnInd) {
        this.identityColumnInd = identityColumnInd;
    }

    public java.sql.Timestamp getCreationDatetime() {
        return creationDatetime;
    }

    public void setCreationDatetime(java.sql.Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public java.sql.Timestamp getLastUpdateDatetime() {
        return lastUpdateDatetime;
    }

    public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public Long getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public String getPhysicalName() {
        return physicalName;
    }

    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }


    /**
     * Only a null result from the language lookup falls back to the plain name; an empty string
     * from the lookup is returned as is.
     */
    public String getName(String languageExt) {
        String retValue = getNameByLanguage(languageExt);
        if (retValue == null) {
            retValue = name;
        }
        return retValue;
    }

    /**
     * Same fallback as getName(String): the base-class lookup wins unless it returns null, in
     * which case the plain description is used.
     */
    public String getDescription(String languageExt) {
        String retValue = getDescriptionByLanguage(languageExt);
        if (retValue == null) {
            retValue = description;
        }
        return retValue;
    }
}
