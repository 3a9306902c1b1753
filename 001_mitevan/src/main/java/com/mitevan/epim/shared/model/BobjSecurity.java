package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The value object for the BobjSecurity entity.
 */
public class BobjSecurity extends BaseValueObject implements Serializable 
{
    /**
     * The entity name of this class used by the framework
     */
    public static final String ENTITY_NAME = "BobjSecurity";
    /**
     * The name of the primary key attribute.
     */
    public static final String ATTRIBUTE_objSecurityId = "objSecurityId";
    /**
     * The name of the primary key.
     */
    public static final String PRIMARY_KEY_COLUMN = "objSecurityId";
    /**
     * The primary key attribute.
     */
    private Long objSecurityId;
    /**
     * The name of the bgroup attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_bgroup = "bgroup";
    /**
     * The bgroup attribute.
     */
    private Bgroup bgroup;
    /**
     * The name of the buser attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_buser = "buser";
    /**
     * The buser attribute.
     */
    private Buser buser;
    /**
     * The name of the objName attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_objName = "objName";
    /**
     * The objName attribute.
     */
    private String objName;
    /**
     * The name of the objId attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_objId = "objId";
    /**
     * The objId attribute.
     */
    private Long objId;
    /**
     * The name of the permissionBitmask attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_permissionBitmask = "permissionBitmask";
    /**
     * The permissionBitmask attribute.
     */
    private Long permissionBitmask;
    /**
     * The name of the objDisplayName attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_objDisplayName = "objDisplayName";
    /**
     * The objDisplayName attribute.
     */
    private String objDisplayName;
    /**
     * The name of the reclock attribute in the BobjSecurity object.
     */
    public static final String ATTRIBUTE_reclock = "reclock";
    /**
     * The reclock attribute.
     */
    private Long reclock;

    /**
     * Default constructor.
     */
    public BobjSecurity() 
    {
    }

    /**
     * Constructor for the object name.
     */
    public BobjSecurity(String objName) 
    {
        // Only objName is set; group, user, id, bitmask, display name and reclock stay null, and
        // so does the primary key.
        this.objName = objName;
    }

    /**
     * Constructor for all shallow attributes.
     */
    public BobjSecurity(Bgroup bgroup, Buser buser, String objName, Long objId, Long permissionBitmask, String objDisplayName, Long reclock) 
    {
        // Sets all attributes except objSecurityId, which stays null until setObjSecurityId is
        // called.
        this.bgroup = bgroup;
        this.buser = buser;
        this.objName = objName;
        this.objId = objId;
        this.permissionBitmask = permissionBitmask;
        this.objDisplayName = objDisplayName;
        this.reclock = reclock;
        
    }

    /**
     * Return the value associated with the column: objSecurityId
     */
    public Long getObjSecurityId() {
        return this.objSecurityId;
    }

    /**
     * Set the value related to the column: objSecurityId
     * @param objSecurityId the objSecurityId value
     */
    public void setObjSecurityId(Long objSecurityId) {
        // hashCode depends on this key alone, so reassigning it while the object is stored in a
        // hashed collection strands it under its old hash.
        this.objSecurityId = objSecurityId;
    }

    /**
     * To string method for BobjSecurity.
     */
    @Override
	public String toString() {
        // Prints only objSecurityId; group, user and bitmask are not shown.
        return new ToStringBuilder(this)
            .append("objSecurityId", getObjSecurityId())
            .toString();
    }

    /**
     * Compares primary keys only.
     */
	public boolean keyEquals(Object other) {
        // instanceof lets subclasses through. EqualsBuilder reports two null keys as equal, so all
        // unkeyed security rows are key-equal regardless of group, user or bitmask.
        if ( !(other instanceof BobjSecurity) ) return false;
        BobjSecurity castOther = (BobjSecurity) other;
        return new EqualsBuilder()
            .append(this.getObjSecurityId(), castOther.getObjSecurityId())
            .isEquals();
    }

    /**
     * Hash code based on objSecurityId.
     */
    @Override
	public int hashCode() {
        // HashCodeBuilder's default seeds 17 and 37 give 629 for a null key, so every unkeyed row
        // lands in one bucket.
        return new HashCodeBuilder()
            .append(getObjSecurityId())
            .toHashCode();
    }

    /**
     * Get the entity name related to this class.
     */
    public String getEntityName() {
       // Same text as ENTITY_NAME; keep both in step.
       return "BobjSecurity";
    }

    /**
     * Get the value related to the primary key attribute.
     */
    public long getPrimaryKeyValue() {
        // Null is returned as 0, so a missing key and a stored key of 0 look the same to callers.
        if(objSecurityId != null) {
             // Unboxed only after the null test, so this cannot throw NullPointerException.
             return objSecurityId;
        }
        return 0;
    }

    public String getUUIDValue() {
        // Returns the uuid inherited from BaseValueObject, not objSecurityId.
        return uuid;
    }

    /**
     * Get the primary key attribute name related to the primary key.
     */
    public String getPrimaryKeyName() {
       // This is the attribute name; the SQL column name comes from getSQLPrimaryKeyName.
       return PRIMARY_KEY_COLUMN;
    }

    /**
     * Get the primary key column name related to the primary key.
     */
    public String getSQLPrimaryKeyName() {
       // Maps the camelCase attribute name to an upper-case underscore column name:
       // "objSecurityId" becomes "OBJ_SECURITY_ID".
       String retString = "";
       String priKeyCol = PRIMARY_KEY_COLUMN;
       for(int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if(index == 0) {
                 // The first character is upper-cased without an underscore, whatever its case.
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isLowerCase(chr)) {
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isUpperCase(chr)) {
                 // Each later capital starts a new word: "S" in "Security" becomes "_S", and "I"
                 // in "Id" becomes "_I".
                 retString += ("_" + c.toString().toUpperCase());
            }
        }
        // Digits and other characters that are neither lower- nor upper-case match no branch and
        // are dropped.
        return retString;
    }

    /**
     * Return the value associated with the column: bgroup
     */
    public Bgroup getBgroup() {
        return this.bgroup;
    }

    /**
     * Set the value related to the column: bgroup
     * @param bgroup the bgroup value
     */
    public void setBgroup(Bgroup bgroup) {
        this.bgroup = bgroup;
    }

    /**
     * Return the value associated with the column: buser
     */
    public Buser getBuser() {
        return this.buser;
    }

    /**
     * Set the value related to the column: buser
     * @param buser the buser value
     */
    public void setBuser(Buser buser) {
        this.buser = buser;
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
     * Return the value associated with the column: permissionBitmask
     */
    public Long getPermissionBitmask() {
        return this.permissionBitmask;
    }

    /**
     * Set the value related to the column: permissionBitmask
     * @param permissionBitmask the permissionBitmask value
     */
    public void setPermissionBitmask(Long permissionBitmask) {
        this.permissionBitmask = permissionBitmask;
    }

    /**
     * Return the value associated with the column: objDisplayName
     */
    public String getObjDisplayName() {
        return this.objDisplayName;
    }

    /**
     * Set the value related to the column: objDisplayName
     * @param objDisplayName the objDisplayName value
     */
    public void setObjDisplayName(String objDisplayName) {
        this.objDisplayName = objDisplayName;
    }

    /**
     * Return the value associated with the column: reclock
     */
    public Long getReclock() {
        return this.reclock;
    }

    /**
     * Set the value related to the column: reclock
     * @param reclock the reclock value
     */
    public void setReclock(Long reclock) {
        this.reclock = reclock;
    }
}
