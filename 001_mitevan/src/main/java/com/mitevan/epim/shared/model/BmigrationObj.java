package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The value object for the BmigrationObj entity.
 */
public class BmigrationObj extends BaseValueObject implements Serializable 
{
    /**
     * The entity name of this class used by the framework
     */
    public static final String ENTITY_NAME = "BmigrationObj";
    /**
     * The name of the primary key attribute.
     */
    public static final String ATTRIBUTE_migrationObjId = "migrationObjId";
    /**
     * The name of the primary key.
     */
    public static final String PRIMARY_KEY_COLUMN = "migrationObjId";
    /**
     * The primary key attribute.
     */
    private Long migrationObjId;
    /**
     * The name of the bjob attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_bjob = "bjob";
    /**
     * The bjob attribute.
     */
    private Bjob bjob;
    /**
     * The name of the parentObjName attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_parentObjName = "parentObjName";
    /**
     * The parentObjName attribute.
     */
    private String parentObjName;
    /**
     * The name of the objectName attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_objectName = "objectName";
    /**
     * The objectName attribute.
     */
    private String objectName;
    /**
     * The name of the objectType attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_objectType = "objectType";
    /**
     * The objectType attribute.
     */
    private String objectType;
    /**
     * The name of the objectId attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_objectId = "objectId";
    /**
     * The objectId attribute.
     */
    private Long objectId;
    /**
     * The name of the disabledFlag attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_disabledFlag = "disabledFlag";
    /**
     * The disabledFlag attribute.
     */
    private Long disabledFlag;
    /**
     * The name of the includeFlag attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_includeFlag = "includeFlag";
    /**
     * The includeFlag attribute.
     */
    private Long includeFlag;
    /**
     * The name of the conflictResFlag attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_conflictResFlag = "conflictResFlag";
    /**
     * The conflictResFlag attribute.
     */
    private Long conflictResFlag;
    /**
     * The name of the includeType attribute in the BmigrationObj object.
     */
    public static final String ATTRIBUTE_includeType = "includeType";
    /**
     * The includeType attribute.
     */
    private Long includeType;

    /**
     * Default constructor.
     */
    public BmigrationObj() 
    {
    }

    /**
     * Constructor for the object name, type and id.
     */
    public BmigrationObj(String objectName, String objectType, Long objectId) 
    {
        // Only name, type and id are set. bjob, parentObjName and the four Long flags stay null,
        // and no constructor assigns migrationObjId, so the object has no key until
        // setMigrationObjId is called.
        this.objectName = objectName;
        this.objectType = objectType;
        this.objectId = objectId;
    }

    /**
     * Constructor for all shallow attributes.
     */
    public BmigrationObj(Bjob bjob, String parentObjName, String objectName, String objectType, Long objectId, Long disabledFlag, Long includeFlag, Long conflictResFlag, Long includeType) 
    {
        // Every attribute except the primary key is assigned here; migrationObjId stays null until
        // it is set explicitly.
        this.bjob = bjob;
        this.parentObjName = parentObjName;
        this.objectName = objectName;
        this.objectType = objectType;
        this.objectId = objectId;
        this.disabledFlag = disabledFlag;
        this.includeFlag = includeFlag;
        this.conflictResFlag = conflictResFlag;
        this.includeType = includeType;
    }

    /**
     * Return the value associated with the column: migrationObjId
     */
    public Long getMigrationObjId() {
        return this.migrationObjId;
    }

    /**
     * Set the value related to the column: migrationObjId
     * @param migrationObjId the migrationObjId value
     */
    public void setMigrationObjId(Long migrationObjId) {
        // hashCode depends only on this key, so changing it while the object is held in a hashed
        // collection leaves it filed under the old hash and lookups then miss it.
        this.migrationObjId = migrationObjId;
    }

    /**
     * To string method for BmigrationObj.
     */
    @Override
	public String toString() {
        // Only the key is printed; the other attributes never appear in the output.
        return new ToStringBuilder(this)
            .append("migrationObjId", getMigrationObjId())
            .toString();
    }

    /**
     * Compares primary keys only.
     */
	public boolean keyEquals(Object other) {
        // instanceof also accepts subclasses. EqualsBuilder treats two null keys as equal, so any
        // two instances without a key compare as key-equal.
        if ( !(other instanceof BmigrationObj) ) return false;
        BmigrationObj castOther = (BmigrationObj) other;
        return new EqualsBuilder()
            .append(this.getMigrationObjId(), castOther.getMigrationObjId())
            .isEquals();
    }

    /**
     * Hash code based on migrationObjId.
     */
    @Override
	public int hashCode() {
        // With HashCodeBuilder's default seeds 17 and 37, a null key gives 17 * 37 = 629, so every
        // instance without a key shares that hash.
        return new HashCodeBuilder()
            .append(getMigrationObjId())
            .toHashCode();
    }

    /**
     * Get the entity name related to this class.
     */
    public String getEntityName() {
       // Repeats ENTITY_NAME as a literal; the two must be kept identical.
       return "BmigrationObj";
    }

    /**
     * Get the value related to the primary key attribute.
     */
    public long getPrimaryKeyValue() {
        // A null key is reported as 0, so callers cannot tell an unassigned key from a stored key
        // of 0.
        if(migrationObjId != null) {
             // The Long is unboxed only after the null check, so this line cannot throw
             // NullPointerException.
             return migrationObjId;
        }
        return 0;
    }

    public String getUUIDValue() {
        // Returns the uuid field inherited from BaseValueObject, not the primary key.
        return uuid;
    }

    /**
     * Get the primary key attribute name related to the primary key.
     */
    public String getPrimaryKeyName() {
       // This is the Java attribute name; getSQLPrimaryKeyName derives the column name from it.
       return PRIMARY_KEY_COLUMN;
    }

    /**
     * Get the primary key column name related to the primary key.
     */
    public String getSQLPrimaryKeyName() {
       // Converts the camelCase key name to upper-case snake case: "migrationObjId" becomes
       // "MIGRATION_OBJ_ID".
       String retString = "";
       String priKeyCol = PRIMARY_KEY_COLUMN;
       for(int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if(index == 0) {
                 // The first character is upper-cased with no leading underscore, whatever its
                 // original case.
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isLowerCase(chr)) {
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isUpperCase(chr)) {
                 // Each capital after the first starts a new word and gets an underscore before
                 // it, so the "O" of "Obj" adds "_O".
                 retString += ("_" + c.toString().toUpperCase());
            }
        }
        // Digits, underscores and other characters that are neither lower- nor upper-case match no
        // branch and are dropped from the result.
        return retString;
    }

    /**
     * Return the value associated with the column: bjob
     */
    public Bjob getBjob() {
        return this.bjob;
    }

    /**
     * Set the value related to the column: bjob
     * @param bjob the bjob value
     */
    public void setBjob(Bjob bjob) {
        this.bjob = bjob;
    }

    /**
     * Return the value associated with the column: parentObjName
     */
    public String getParentObjName() {
        return this.parentObjName;
    }

    /**
     * Set the value related to the column: parentObjName
     * @param parentObjName the parentObjName value
     */
    public void setParentObjName(String parentObjName) {
        this.parentObjName = parentObjName;
    }

    /**
     * Return the value associated with the column: objectName
     */
    public String getObjectName() {
        return this.objectName;
    }

    /**
     * Set the value related to the column: objectName
     * @param objectName the objectName value
     */
    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    /**
     * Return the value associated with the column: objectType
     */
    public String getObjectType() {
        return this.objectType;
    }

    /**
     * Set the value related to the column: objectType
     * @param objectType the objectType value
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * Return the value associated with the column: objectId
     */
    public Long getObjectId() {
        return this.objectId;
    }

    /**
     * Set the value related to the column: objectId
     * @param objectId the objectId value
     */
    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    /**
     * Return the value associated with the column: disabledFlag
     */
    public Long getDisabledFlag() {
        return this.disabledFlag;
    }

    /**
     * Set the value related to the column: disabledFlag
     * @param disabledFlag the disabledFlag value
     */
    public void setDisabledFlag(Long disabledFlag) {
        this.disabledFlag = disabledFlag;
    }

    /**
     * Return the value associated with the column: includeFlag
     */
    public Long getIncludeFlag() {
        return this.includeFlag;
    }

    /**
     * Set the value related to the column: includeFlag
     * @param includeFlag the includeFlag value
     */
    public void setIncludeFlag(Long includeFlag) {
        this.includeFlag = includeFlag;
    }

    /**
     * Return the value associated with the column: conflictResFlag
     */
    public Long getConflictResFlag() {
        return this.conflictResFlag;
    }

    /**
     * Set the value related to the column: conflictResFlag
     * @param conflictResFlag the conflictResFlag value
     */
    public void setConflictResFlag(Long conflictResFlag) {
        this.conflictResFlag = conflictResFlag;
    }

    /**
     * Return the value associated with the column: includeType
     */
    public Long getIncludeType() {
        return this.includeType;
    }

    /**
     * Set the value related to the column: includeType
     * @param includeType the includeType value
     */
    public void setIncludeType(Long includeType) {
        this.includeType = includeType;
    }
}
