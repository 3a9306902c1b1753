package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * The value object for the BobjLanguage entity.
 */
public class BobjLanguage extends BaseValueObject implements Serializable 
{
    /**
     * The entity name of this class used by the framework
     */
    public static final String ENTITY_NAME = "BobjLanguage";
    /**
     * The name of the primary key attribute.
     */
    public static final String ATTRIBUTE_objLanguageId = "objLanguageId";
    /**
     * The name of the primary key.
     */
    public static final String PRIMARY_KEY_COLUMN = "objLanguageId";
    /**
     * The primary key attribute.
     */
    private Long objLanguageId;
    /**
     * The name of the blanguage attribute in the BobjLanguage object.
     */
    public static final String ATTRIBUTE_blanguage = "blanguage";
    /**
     * The blanguage attribute.
     */
    private Blanguage blanguage;
    /**
     * The name of the objName attribute in the BobjLanguage object.
     */
    public static final String ATTRIBUTE_objName = "objName";
    /**
     * The objName attribute.
     */
    private String objName;
    /**
     * The name of the objId attribute in the BobjLanguage object.
     */
    public static final String ATTRIBUTE_objId = "objId";
    /**
     * The objId attribute.
     */
    private Long objId;
    /**
     * The name of the attrName attribute in the BobjLanguage object.
     */
    public static final String ATTRIBUTE_attrName = "attrName";
    /**
     * The attrName attribute.
     */
    private String attrName;
    /**
     * The name of the translatedValue attribute in the BobjLanguage object.
     */
    public static final String ATTRIBUTE_translatedValue = "translatedValue";
    /**
     * The translatedValue attribute.
     */
    private String translatedValue;

    /**
     * Default constructor.
     */
    public BobjLanguage() 
    {
    }

    /**
     * Constructor for all shallow attributes.
     */
    public BobjLanguage(Blanguage blanguage, String objName, Long objId, String attrName, String translatedValue) 
    {
        // objLanguageId is not a constructor argument and stays null until setObjLanguageId is
        // called.
        this.blanguage = blanguage;
        this.objName = objName;
        this.objId = objId;
        this.attrName = attrName;
        this.translatedValue = translatedValue;
        
    }

    /**
     * Return the value associated with the column: objLanguageId
     */
    public Long getObjLanguageId() {
        return this.objLanguageId;
    }

    /**
     * Set the value related to the column: objLanguageId
     * @param objLanguageId the objLanguageId value
     */
    public void setObjLanguageId(Long objLanguageId) {
        // hashCode uses only this key, so change it before the object goes into a hashed
        // collection, never while it is inside one.
        this.objLanguageId = objLanguageId;
    }

    /**
     * To string method for BobjLanguage.
     */
    @Override
	public String toString() {
        // Output shows only the key, not the language, attribute or translated value.
        return new ToStringBuilder(this)
            .append("objLanguageId", getObjLanguageId())
            .toString();
    }

    /**
     * Compares primary keys only.
     */
	public boolean keyEquals(Object other) {
        // Subclasses pass the instanceof check, and two null keys count as equal, so unkeyed
        // translations are all key-equal.
        if ( !(other instanceof BobjLanguage) ) return false;
        BobjLanguage castOther = (BobjLanguage) other;
        return new EqualsBuilder()
            .append(this.getObjLanguageId(), castOther.getObjLanguageId())
            .isEquals();
    }

    /**
     * Hash code based on objLanguageId.
     */
    @Override
	public int hashCode() {
        // A null key hashes to 17 * 37 = 629 under HashCodeBuilder's defaults.
        return new HashCodeBuilder()
            .append(getObjLanguageId())
            .toHashCode();
    }

    /**
     * Get the entity name related to this class.
     */
    public String getEntityName() {
       // Must match ENTITY_NAME, which holds the same literal.
       return "BobjLanguage";
    }

    /**
     * Get the value related to the primary key attribute.
     */
    public long getPrimaryKeyValue() {
        // A null key becomes 0, so 0 cannot be told apart from a real key of 0.
        if(objLanguageId != null) {
             return objLanguageId;
        }
        return 0;
    }

    public String getUUIDValue() {
        // The uuid comes from BaseValueObject and is unrelated to objLanguageId.
        return uuid;
    }

    /**
     * Get the primary key attribute name related to the primary key.
     */
    public String getPrimaryKeyName() {
       return PRIMARY_KEY_COLUMN;
    }

    /**
     * Get the primary key column name related to the primary key.
     */
    public String getSQLPrimaryKeyName() {
       // Converts the camelCase attribute name to an upper-case underscore name: "objLanguageId"
       // becomes "OBJ_LANGUAGE_ID".
       String retString = "";
       String priKeyCol = PRIMARY_KEY_COLUMN;
       for(int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if(index == 0) {
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isLowerCase(chr)) {
                 retString += c.toString().toUpperCase();
            }
            else if(Character.isUpperCase(chr)) {
                 // An underscore goes before every capital after the first, so "L" and "I" start
                 // new words.
                 retString += ("_" + c.toString().toUpperCase());
            }
        }
        // Characters that are neither lower- nor upper-case match no branch and are omitted.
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
     * @param blanguage the blanguage value
     */
    public void setBlanguage(Blanguage blanguage) {
        this.blanguage = blanguage;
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
     * Return the value associated with the column: attrName
     */
    public String getAttrName() {
        return this.attrName;
    }

    /**
     * Set the value related to the column: attrName
     * @param attrName the attrName value
     */
    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    /**
     * Return the value associated with the column: translatedValue
     */
    public String getTranslatedValue() {
        return this.translatedValue;
    }

    /**
     * Set the value related to the column: translatedValue
     * @param translatedValue the translatedValue value
     */
    public void setTranslatedValue(String translatedValue) {
        this.translatedValue = translatedValue;
    }
}
