/*
 * Ties a format attribute to a view with an override indicator, as a BaseValueObject keyed by
 * syncOptionAttrId. Both references are held as whole objects. The key helpers report
 * syncOptionAttrId as property name, SQL column name and primitive value. keyEquals and hashCode
 * look at the id alone.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BsyncOptionAttr extends BaseValueObject implements java.io.Serializable {

    public static final String ENTITY_NAME = "BsyncOptionAttr";

    /** DB Column Mappings **/
    public static final String ATTRIBUTE_syncOptionAttrId = "syncOptionAttrId";
    public static final String PRIMARY_KEY_COLUMN = "syncOptionAttrId";
    private Long syncOptionAttrId;

    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
    private BformatAttr bformatAttr;

    public static final String ATTRIBUTE_bview = "bview";
    private Bview bview;

    public static final String ATTRIBUTE_overrideOptionInd = "overrideOptionInd";
    /**
     * Is a Long rather than a boolean, so null is a possible state. This class gives no meaning to
     * particular values.
     */
    private Long overrideOptionInd;

    public BsyncOptionAttr() {}

    /**
     * Leaves syncOptionAttrId null, so getPrimaryKeyValue returns 0 until setSyncOptionAttrId is
     * called.
     */
    public BsyncOptionAttr(BformatAttr bformatAttr, Bview bview, Long overrideOptionInd) {
        this.bformatAttr = bformatAttr;
        this.bview = bview;
        this.overrideOptionInd = overrideOptionInd;
    }

    public Long getSyncOptionAttrId() { return this.syncOptionAttrId; }

    public void setSyncOptionAttrId(Long syncOptionAttrId) {
        this.syncOptionAttrId = syncOptionAttrId;
    }

    public String toString() {
        return new ToStringBuilder(this).append("syncOptionAttrId", getSyncOptionAttrId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BsyncOptionAttr))
            return false;
        BsyncOptionAttr castOther = (BsyncOptionAttr) other;
        // Compares ids only, and two null ids are equal under EqualsBuilder.
        return new EqualsBuilder().append(this.getSyncOptionAttrId(), castOther.getSyncOptionAttrId()).isEquals();
    }

    public int hashCode() {
        // Hashes the id alone, so the result changes once an unsaved object receives its id.
        return new HashCodeBuilder().append(this.getSyncOptionAttrId()).toHashCode();
    }

    public String getEntityName(){
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue(){
        // Returns 0 for a null id, because unboxing null would throw.
        if (syncOptionAttrId != null) {
            return syncOptionAttrId;
        } else {
            return 0L;
        }
    }

    public String getUUIDValue(){
        return uuid;
    }

    public String getPrimaryKeyName(){
        return ATTRIBUTE_syncOptionAttrId;
    }

    // Converts the camel-case key name to an upper-case SQL column name with underscores
    public String getSQLPrimaryKeyName(){
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        // Converts "syncOptionAttrId" to "SYNC_OPTION_ATTR_ID": the first letter is upper-cased,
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

    public BformatAttr getBformatAttr() {
        return this.bformatAttr;
    }

    public void setBformatAttr(BformatAttr bformatAttr) {
        this.bformatAttr = bformatAttr;
    }

    public Bview getBview() {
        return this.bview;
    }

    public void setBview(Bview bview) {
        this.bview = bview;
    }

    public Long getOverrideOptionInd() {
        return this.overrideOptionInd;
    }

    public void setOverrideOptionInd(Long overrideOptionInd) {
        this.overrideOptionInd = overrideOptionInd;
    }
}
