package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Value object for one attribute entry of a text search configuration. As with BtextSearchConfig,
 * hashing, key equality and the primary key value depend only on textSearchConfigAttrId.
 */
public class BtextSearchConfigAttr
        extends BaseValueObject
        implements Serializable {
    /**
     * Entity name and Primary Key for the entity
     */
    public static final String ENTITY_NAME = "BtextSearchConfigAttr";
    public static final String ATTRIBUTE_textSearchConfigAttrId = "textSearchConfigAttrId";
    /**
     * getSQLPrimaryKeyName derives "TEXT_SEARCH_CONFIG_ATTR_ID" from this constant, so renaming it
     * changes the SQL name as well.
     */
    public static final String PRIMARY_KEY_COLUMN = "textSearchConfigAttrId";

    /**
     * textSearchConfigAttrId - identifier field
     */
    private Long textSearchConfigAttrId;
    public static final String ATTRIBUTE_blanguage = "blanguage";
    private Blanguage blanguage;
    public static final String ATTRIBUTE_btscLevel = "btscLevel";
    private BtscLevel btscLevel;
    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
    private BformatAttr bformatAttr;
    public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
    private BlinkRelationship blinkRelationship;
    public static final String ATTRIBUTE_btextSearchConfig = "btextSearchConfig";
    /**
     * Back-reference to the owning config. Setting it does not add this object to that config's
     * btextSearchConfigAttrs set, so callers must keep both sides consistent.
     */
    private BtextSearchConfig btextSearchConfig;
    public static final String ATTRIBUTE_searchTypeCode = "searchTypeCode";
    private Long searchTypeCode;
    public static final String ATTRIBUTE_synonymInd = "synonymInd";
    private Long synonymInd;
    public static final String ATTRIBUTE_defaultValue = "defaultValue";
    private String defaultValue;

    public static final String ATTRIBUTE_itemStateColumn = "itemStateColumn";
    private Long itemStateColumn;
    public static final String ATTRIBUTE_defaultValue2 = "defaultValue2";
    private String defaultValue2;
    public static final String ATTRIBUTE_valueObjectId = "valueObjectId";
    private Long valueObjectId;
    /**
     * searchValueType can be set only through its setter; neither constructor takes it.
     */
    public static final String ATTRIBUTE_searchValueType = "searchValueType";
    private String searchValueType;

    /**
     * This field has no ATTRIBUTE_ constant and no constructor argument. Being a Boolean, it stays
     * null until set, so readers must handle null as well as true and false.
     */
    private Boolean caseInsensitiveInd;

    /** default constructor */
    public BtextSearchConfigAttr() {}

    /** minimal constructor */
    public BtextSearchConfigAttr(
            Long searchTypeCode,
            Long synonymInd) {
        // The minimal constructor leaves every reference null, including the owning config and the
        // level.
        this.searchTypeCode = searchTypeCode;
        this.synonymInd = synonymInd;
    }

    /** full constructor */
    public BtextSearchConfigAttr(
            Blanguage blanguage,
            BtscLevel btscLevel,
            BformatAttr bformatAttr,
            BlinkRelationship blinkRelationship,
            BtextSearchConfig btextSearchConfig,
            Long searchTypeCode,
            Long synonymInd,
            String defaultValue,
            Long itemStateColumn,
            String defaultValue2,
            Long valueObjectId) {
        this.blanguage = blanguage;
        this.btscLevel = btscLevel;
        this.bformatAttr = bformatAttr;
        this.blinkRelationship = blinkRelationship;
        // Only this side of the link is assigned here; the parent's attribute set is left
        // unchanged.
        this.btextSearchConfig = btextSearchConfig;
        this.searchTypeCode = searchTypeCode;
        this.synonymInd = synonymInd;
        this.defaultValue = defaultValue;

        // searchValueType and caseInsensitiveInd are not among these arguments and stay null after
        // this constructor.
        this.itemStateColumn = itemStateColumn;
        this.defaultValue2 = defaultValue2;
        this.valueObjectId = valueObjectId;
    }

    /**
     * Return the value associated with the column: textSearchConfigAttrId
     */
    public Long getTextSearchConfigAttrId() {
        return this.textSearchConfigAttrId;
    }

    /**
     * Set the value related to the column: textSearchConfigAttrId
     * @param textSearchConfigAttrId the textSearchConfigAttrId value you wish to set
     */
    public void setTextSearchConfigAttrId(Long textSearchConfigAttrId) {
        this.textSearchConfigAttrId = textSearchConfigAttrId;
    }

    /** attribute key */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append(ATTRIBUTE_textSearchConfigAttrId, getTextSearchConfigAttrId())
                .toString();

    }

    /** attribute key equality */
    public boolean keyEquals(Object other) {
        // Only identifiers are compared, so two unsaved attributes with null ids count as
        // key-equal whatever their other fields hold.
        if ( !(other instanceof BtextSearchConfigAttr) ) return false;
        BtextSearchConfigAttr castOther = (BtextSearchConfigAttr) other;
        return new EqualsBuilder()
                .append(this.getTextSearchConfigAttrId(), castOther.getTextSearchConfigAttrId())
                .isEquals();
    }

    /** attribute key hash */
    @Override
    public int hashCode() {
        // The hash depends on the identifier alone and changes when the id is first assigned. An
        // attribute placed in a parent's HashSet before it has an id sits in a bucket chosen by
        // the null-id hash.
        return new HashCodeBuilder()
                .append(getTextSearchConfigAttrId())
                .toHashCode();

    }

    /** fetch unique entityName */
    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    /** fetch primary key as long type */
    @Override
    public long getPrimaryKeyValue() {
        // An attribute with a null id reports 0 instead of failing.
        return textSearchConfigAttrId != null ? textSearchConfigAttrId.longValue() : 0L;
    }

    /** get uuid value */
    @Override
    public String getUUIDValue() {
        return uuid;
    }

    /** fetch primary key name */
    @Override
    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /** fetch primary(SQL) key name */
    @Override
    public String getSQLPrimaryKeyName() {
        // Uses the same conversion as BtextSearchConfig. For example, "textSearchConfigAttrId"
        // becomes "TEXT_SEARCH_CONFIG_ATTR_ID", and any digit after the first character would be
        // dropped.
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if (index == 0) {
                retString += c.toString().toUpperCase();
            } else {
                if (Character.isLowerCase(chr)) {
                    retString += c.toString().toUpperCase();
                } else {
                    if (Character.isUpperCase(chr)) {
                        retString += "_" + c.toString().toUpperCase();
                    }
                }
            }
        }
        return retString;
    }

    /**
     * Return the value associated with the column: blanguage
     */
    public Blanguage getBlanguage() {
        return this.blanguage;
    }

    /**
     * Set the value related to the column: blanguage
     * @param blanguage the blanguage value you wish to set
     */
    public void setBlanguage(Blanguage blanguage) {
        this.blanguage = blanguage;
    }

    /**
     * Return the value associated with the column: btscLevel
     */
    public BtscLevel getBtscLevel() {
        return this.btscLevel;
    }

    /**
     * Set the value related to the column: btscLevel
     * @param btscLevel the btscLevel value you wish to set
     */
    public void setBtscLevel(BtscLevel btscLevel) {
        this.btscLevel = btscLevel;
    }

    /**
     * Return the value associated with the column: bformatAttr
     */
    public BformatAttr getBformatAttr() {
        return this.bformatAttr;
    }

    /**
     * Set the value related to the column: bformatAttr
     * @param bformatAttr the bformatAttr value you wish to set
     */
    public void setBformatAttr(BformatAttr bformatAttr) {
        this.bformatAttr = bformatAttr;
    }

    /**
     * Return the value associated with the column: blinkRelationship
     */
    public BlinkRelationship getBlinkRelationship() {
        return this.blinkRelationship;
    }

    /**
     * Set the value related to the column: blinkRelationship
     * @param blinkRelationship the blinkRelationship value you wish to set
     */
    public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
        this.blinkRelationship = blinkRelationship;
    }

    /**
     * Return the value associated with the column: btextSearchConfig
     */
    public BtextSearchConfig getBtextSearchConfig() {
        return this.btextSearchConfig;
    }

    /**
     * Set the value related to the column: btextSearchConfig
     * @param btextSearchConfig the btextSearchConfig value you wish to set
     */
    public void setBtextSearchConfig(BtextSearchConfig btextSearchConfig) {
        this.btextSearchConfig = btextSearchConfig;
    }

    /**
     * Return the value associated with the column: searchTypeCode
     */
    public Long getSearchTypeCode() {
        return this.searchTypeCode;
    }

    /**
     * Set the value related to the column: searchTypeCode
     * @param searchTypeCode the searchTypeCode value you wish to set
     */
    public void setSearchTypeCode(Long searchTypeCode) {
        this.searchTypeCode = searchTypeCode;
    }

    /**
     * Return the value associated with the column: synonymInd
     */
    public Long getSynonymInd() {
        return this.synonymInd;
    }

    /**
     * Set the value related to the column: synonymInd
     * @param synonymInd the synonymInd value you wish to set
     */
    public void setSynonymInd(Long synonymInd) {
        this.synonymInd = synonymInd;
    }

    /**
     * Return the value associated with the column: defaultValue
     */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * Set the value related to the column: defaultValue
     * @param defaultValue the defaultValue value you wish to set
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Return the value associated with the column: itemStateColumn
     */
    public Long getItemStateColumn() {
        return this.itemStateColumn;
    }

    /**
     * Set the value related to the column: itemStateColumn
     * @param itemStateColumn the itemStateColumn value you wish to set
     */
    public void setItemStateColumn(Long itemStateColumn) {
        this.itemStateColumn = itemStateColumn;
    }

    /**
     * Return the value associated with the column: valueObjectId
     */
    public Long getValueObjectId() {
        return this.valueObjectId;
    }

    /**
     * Set the value related to the column: valueObjectId
     * @param valueObjectId the valueObjectId value you wish to set
     */
    public void setValueObjectId(Long valueObjectId) {
        this.valueObjectId = valueObjectId;
    }

    /**
     * Return the value associated with the column: searchValueType
     */
    public String getSearchValueType() {
        return this.searchValueType;
    }

    /**
     * Set the value related to the column: searchValueType
     * @param searchValueType the searchValueType value you wish to set
     */
    public void setSearchValueType(String searchValueType) {
        this.searchValueType = searchValueType;
    }

    /**
     * Return the value associated with the column: defaultValue2
     */
    public String getDefaultValue2() {
        return this.defaultValue2;
    }

    /**
     * Set the value related to the column: defaultValue2
     * @param defaultValue2 the defaultValue2 value you wish to set
     */
    public void setDefaultValue2(String defaultValue2) {
        this.defaultValue2 = defaultValue2;
    }

    /**
     * Return the value associated with the column: caseInsensitiveInd
     */
    public Boolean getCaseInsensitiveInd() {
        // Returns null when the flag was never set, which is distinct from false.
        return this.caseInsensitiveInd;
    }

    /**
     * Set the value related to the column: caseInsensitiveInd
     * @param caseInsensitiveInd the caseInsensitiveInd value you wish to set
     */
    public void setCaseInsensitiveInd(Boolean caseInsensitiveInd) {
        this.caseInsensitiveInd = caseInsensitiveInd;
    }

}
