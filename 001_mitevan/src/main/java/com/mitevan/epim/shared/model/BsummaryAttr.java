/*
 * Links a master repository, a format attribute and a link relationship under a sequence number,
 * as a BaseValueObject keyed by summaryAttrId. The references are held as whole objects rather
 * than as ids. The key helpers report summaryAttrId as property name, SQL column name and
 * primitive value. keyEquals and hashCode compare the id only, so objects built with the
 * four-argument constructor are key-equal to one another until their ids are set.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsummaryAttr extends BaseValueObject implements java.io.Serializable {

    public static final String ENTITY_NAME = "BsummaryAttr";

    /** DB Column Mappings **/
    public static final String ATTRIBUTE_summaryAttrId = "summaryAttrId";
    public static final String PRIMARY_KEY_COLUMN = "summaryAttrId";
    /**
     * Stays null until setSummaryAttrId is called, because neither constructor sets it.
     */
    private Long summaryAttrId;

    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
    private BmasterRepository bmasterRepository;

    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
    private BformatAttr bformatAttr;

    public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";
    private BlinkRelationship blinkRelationship;

    public static final String ATTRIBUTE_seqNum = "seqNum";
    /**
     * Is a nullable Long, and nothing in this class orders, checks or defaults it.
     */
    private Long seqNum;

    public BsummaryAttr() {}

    public BsummaryAttr(BmasterRepository bmasterRepository, BformatAttr bformatAttr, BlinkRelationship blinkRelationship, Long seqNum) {
        this.bmasterRepository = bmasterRepository;
        this.bformatAttr = bformatAttr;
        this.blinkRelationship = blinkRelationship;
        this.seqNum = seqNum;
    }

    public Long getSummaryAttrId() { return this.summaryAttrId; }

    public void setSummaryAttrId(Long summaryAttrId) {
        this.summaryAttrId = summaryAttrId;
    }

    public String toString() {
        return new ToStringBuilder(this).append("summaryAttrId", getSummaryAttrId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BsummaryAttr))
            return false;
        BsummaryAttr castOther = (BsummaryAttr) other;
        // Two null ids count as equal here, so unsaved instances match each other.
        return new EqualsBuilder().append(this.getSummaryAttrId(), castOther.getSummaryAttrId()).isEquals();
    }

    public int hashCode() {
        // Hashes only the id, so the hash changes when an id is first assigned.
        return new HashCodeBuilder().append(this.getSummaryAttrId()).toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        if (summaryAttrId != null) {
            // Unboxes only when the id is set; otherwise it returns 0 for an unsaved row.
            return summaryAttrId;
        } else {
            return 0L;
        }
    }

    public String getUUIDValue(){
        return uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_summaryAttrId;
    }

    // Converts the camel-case key name to an upper-case SQL column name with underscores
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // Turns "summaryAttrId" into "SUMMARY_ATTR_ID": the first letter is upper-cased, and each
        // interior capital starts a new underscore-separated word.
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

    public BmasterRepository getBmasterRepository() {
        return this.bmasterRepository;
    }

    public void setBmasterRepository(BmasterRepository bmasterRepository) {
        this.bmasterRepository = bmasterRepository;
    }

    public BformatAttr getBformatAttr() {
        return this.bformatAttr;
    }

    public void setBformatAttr(BformatAttr bformatAttr) {
        this.bformatAttr = bformatAttr;
    }

    public BlinkRelationship getBlinkRelationship() {
        return this.blinkRelationship;
    }

    public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
        this.blinkRelationship = blinkRelationship;
    }

    public Long getSeqNum() {
        return this.seqNum;
    }

    public void setSeqNum(Long seqNum) {
        this.seqNum = seqNum;
    }
}
