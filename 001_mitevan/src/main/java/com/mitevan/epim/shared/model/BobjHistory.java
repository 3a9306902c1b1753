package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The value object for the BobjHistory entity.
 */
public class BobjHistory extends BaseValueObject implements Serializable 
{
    /**
     * The entity name of this class used by the framework
     */
    public static final String ENTITY_NAME = "BobjHistory";
    /**
     * The name of the primary key attribute.
     */
    public static final String ATTRIBUTE_objHistoryId = "objHistoryId";
    /**
     * The name of the primary key.
     */
    public static final String PRIMARY_KEY_COLUMN = "objHistoryId";
    /**
     * The primary key attribute.
     */
    private Long objHistoryId;
    /**
     * The name of the objId attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_objId = "objId";
    /**
     * The objId attribute.
     */
    private Long objId;
    /**
     * The name of the objName attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_objName = "objName";
    /**
     * The objName attribute.
     */
    private String objName;
    /**
     * The name of the field attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_field = "field";
    /**
     * The field attribute.
     */
    private String field;
    /**
     * The name of the oldValue attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_oldValue = "oldValue";
    /**
     * The oldValue attribute.
     */
    private String oldValue;
    /**
     * The name of the newValue attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_newValue = "newValue";
    /**
     * The newValue attribute.
     */
    private String newValue;
    /**
     * The name of the modifiedBy attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_modifiedBy = "modifiedBy";
    /**
     * The modifiedBy attribute.
     */
    private Long modifiedBy;
    /**
     * The name of the modifiedDatetime attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_modifiedDatetime = "modifiedDatetime";
    /**
     * The modifiedDatetime attribute.
     */
    private Timestamp modifiedDatetime;
    /**
     * The name of the lookupObjName attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_lookupObjName = "lookupObjName";
    /**
     * The lookupObjName attribute.
     */
    private String lookupObjName;
    /**
     * The name of the userLogin attribute in the BobjHistory object.
     */
    public static final String ATTRIBUTE_userLogin = "userLogin";
    /**
     * The userLogin attribute.
     */
    private String userLogin;

    /**
     * Default constructor.
     */
    public BobjHistory() 
    {
    }

    /**
     * Constructor for all shallow attributes except userLogin.
     */
    public BobjHistory(Long objId, String objName, String field, String oldValue, String newValue, Long modifiedBy, Timestamp modifiedDatetime, String lookupObjName) 
    {
        // Leaves userLogin null and the primary key unassigned. Use the nine-argument constructor
        // when the login must be recorded.
        this.objId = objId;
        this.objName = objName;
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.modifiedBy = modifiedBy;
        this.modifiedDatetime = modifiedDatetime;
        this.lookupObjName = lookupObjName;
    }

    /**
     * Constructor for all shallow attributes.
     */
    public BobjHistory(Long objId, String objName, String field, String oldValue, String newValue, Long modifiedBy, Timestamp modifiedDatetime, String lookupObjName, String userLogin) 
    {
        // Same as the eight-argument form plus userLogin; objHistoryId is still left null and must
        // be set separately.
        this.objId = objId;
        this.objName = objName;
        this.field = field;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.modifiedBy = modifiedBy;
        this.modifiedDatetime = modifiedDatetime;
        this.lookupObjName = lookupObjName;
        this.userLogin = userLogin;
        
    }

    /**
     * Return the value associated with the column: objHistoryId
     */
    public Long getObjHistoryId() {
        return this.objHistoryId;
    }

    /**
     * Set the value related to the column: objHistoryId
     * @param objHistoryId the objHistoryId value
     */
    public void setObjHistoryId(Long objHistoryId) {
        // hashCode is built from this key alone, so reassigning it after the object has been put
        // in a HashSet or used as a HashMap key makes later lookups fail.
        this.objHistoryId = objHistoryId;
    }

    /**
     * To string method for BobjHistory.
     */
    @Override
	public String toString() {
        // Prints only objHistoryId; the field, old value, new value and user are left out.
        return new ToStringBuilder(this)
            .append("objHistoryId", getObjHistoryId())
            .toString();
    }

    /**
     * Compares primary keys only.
     */
	public boolean keyEquals(Object other) {
        // A subclass instance passes this instanceof test. Two records with null keys are reported
        // key-equal by EqualsBuilder, even if every other field differs.
        if ( !(other instanceof BobjHistory) ) return false;
        BobjHistory castOther = (BobjHistory) other;
        return new EqualsBuilder()
            .append(this.getObjHistoryId(), castOther.getObjHistoryId())
            .isEquals();
    }

    /**
     * Hash code based on objHistoryId.
     */
    @Override
	public int hashCode() {
        // HashCodeBuilder starts at 17 and multiplies by 37, so a null key hashes to 629 and all
        // unkeyed records collide.
        return new HashCodeBuilder()
            .append(getObjHistoryId())
            .toHashCode();
    }

    /**
     * Get the entity name related to this class.
     */
    public String getEntityName() {
       // Duplicates the ENTITY_NAME constant as a literal; a rename must change both.
       return "BobjHistory";
    }

    /**
     * Get the value related to the primary key attribute.
     */
    public long getPrimaryKeyValue() {
        // Returns 0 for a null key, so 0 stands for both "no key" and a key whose value is 0.
        if(objHistoryId != null) {
             // Unboxing happens only inside the null check, so no NullPointerException can arise
             // here.
             return objHistoryId;
        }
        return 0;
    }

    public String getUUIDValue() {
        // This is the uuid inherited from BaseValueObject and is independent of objHistoryId.
        return uuid;
    }

    /**
     * Get the primary key attribute name related to the primary key.
     */
    public String getPrimaryKeyName() {
       // Returns the attribute name, not the SQL column name; see getSQLPrimaryKeyName for the
       // column.
       return PRIMARY_KEY_COLUMN;
    }

    /**
     * Get the primary key column name related to the primary key.
     */
    public String getSQLPrimaryKeyName() {
       // Builds the column name from the camelCase attribute name: "objHistoryId" becomes
       // "OBJ_HISTORY_ID".
       String retString = "";
       String priKeyCol = PRIMARY_KEY_COLUMN;
       for(int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if(index == 0) {
                 // The first character is always upper-cased and never preceded by an underscore.
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isLowerCase(chr)) {
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isUpperCase(chr)) {
                 // An upper-case letter marks a word boundary: "H" in "History" becomes "_H", and
                 // "I" in "Id" becomes "_I".
                 retString += ("_" + c.toString().toUpperCase());
            }
        }
        // Characters that are neither lower- nor upper-case, such as digits, are skipped, so they
        // never reach the column name.
        return retString;
    }

    /**
     * Return the value associated with the column: objId
     */
    public Long getObjId() {
        return this.objId;
    }

    /**
     * Set the value related to the column: objId
     * @param objId the objId value
     */
    public void setObjId(Long objId) {
        this.objId = objId;
    }

    /**
     * Return the value associated with the column: objName
     */
    public String getObjName() {
        return this.objName;
    }

    /**
     * Set the value related to the column: objName
     * @param objName the objName value
     */
    public void setObjName(String objName) {
        this.objName = objName;
    }

    /**
     * Return the value associated with the column: field
     */
    public String getField() {
        return this.field;
    }

    /**
     * Set the value related to the column: field
     * @param field the field value
     */
    public void setField(String field) {
        this.field = field;
    }

    /**
     * Return the value associated with the column: oldValue
     */
    public String getOldValue() {
        return this.oldValue;
    }

    /**
     * Set the value related to the column: oldValue
     * @param oldValue the oldValue value
     */
    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * Return the value associated with the column: newValue
     */
    public String getNewValue() {
        return this.newValue;
    }

    /**
     * Set the value related to the column: newValue
     * @param newValue the newValue value
     */
    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    /**
     * Return the value associated with the column: modifiedBy
     */
    public Long getModifiedBy() {
        return this.modifiedBy;
    }

    /**
     * Set the value related to the column: modifiedBy
     * @param modifiedBy the modifiedBy value
     */
    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /**
     * Return the value associated with the column: modifiedDatetime
     */
    public Timestamp getModifiedDatetime() {
        return this.modifiedDatetime;
    }

    /**
     * Set the value related to the column: modifiedDatetime
     * @param modifiedDatetime the modifiedDatetime value
     */
    public void setModifiedDatetime(Timestamp modifiedDatetime) {
        this.modifiedDatetime = modifiedDatetime;
    }

    /**
     * Return the value associated with the column: lookupObjName
     */
    public String getLookupObjName() {
        return this.lookupObjName;
    }

    /**
     * Set the value related to the column: lookupObjName
     * @param lookupObjName the lookupObjName value
     */
    public void setLookupObjName(String lookupObjName) {
        this.lookupObjName = lookupObjName;
    }

    /**
     * Return the value associated with the column: userLogin
     */
    public String getUserLogin() {
        return this.userLogin;
    }

    /**
     * Set the value related to the column: userLogin
     * @param userLogin the userLogin value
     */
    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }
}
