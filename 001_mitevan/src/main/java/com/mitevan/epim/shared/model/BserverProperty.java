/*
 * Holds one server property: a Long key plus a key, value, type and description, all kept as
 * strings. Only serverPropertyId takes part in keyEquals, hashCode and toString. The description
 * can be looked up per language, with a fallback to the stored text.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BserverProperty extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "BserverProperty";

    // Attributes
    public static final String ATTRIBUTE_serverPropertyId = "serverPropertyId";
    public static final String PRIMARY_KEY_COLUMN = "serverPropertyId";
    private Long serverPropertyId;

    public static final String ATTRIBUTE_propertyKey = "propertyKey";
    private String propertyKey;

    public static final String ATTRIBUTE_propertyValue = "propertyValue";
    private String propertyValue;

    public static final String ATTRIBUTE_propertyType = "propertyType";
    private String propertyType;

    public static final String ATTRIBUTE_description = "description";
    private String description;

    // Constructors
    public BserverProperty() {
        super();
    }

    /**
     * Sets every field except serverPropertyId, which stays null until setServerPropertyId is
     * called.
     */
    public BserverProperty(String propertyKey,String propertyValue,String propertyType,String description){
        super();
        this.propertyKey = propertyKey;
        this.propertyValue = propertyValue;
        this.propertyType = propertyType;
        this.description = description;
    }

    // Accessors
    public Long getServerPropertyId() {
        return serverPropertyId;
    }

    public void setServerPropertyId(Long serverPropertyId) {
        this.serverPropertyId = serverPropertyId;
    }
    public String toString() {
        return new ToStringBuilder(this).append("serverPropertyId", getServerPropertyId())
                .toString();
    }

    /**
     * Compares only serverPropertyId, so two properties with different keys or values but the same
     * id are equal, and so are two with null ids.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof BserverProperty) ) return false;
        BserverProperty castOther = (BserverProperty) other;
        return new EqualsBuilder().append(this.getServerPropertyId(), castOther.getServerPropertyId())
                .isEquals();
    }

    /**
     * Hashes the id alone, matching keyEquals; changing the id after adding the object to a
     * HashSet or as a HashMap key changes its hash.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getServerPropertyId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Unboxes the id, mapping null to 0, which then cannot be told apart from a stored id of 0.
     */
    public long getPrimaryKeyValue() {
        if (this.serverPropertyId != null ) {
            return this.serverPropertyId;
        } else {
            return 0;
        }
    }

    /**
     * Returns the uuid field inherited from BaseValueObject.
     */
    public String getUUIDValue() {
        return uuid;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * Builds the SQL column name from PRIMARY_KEY_COLUMN: the first letter and later lower-case
     * letters are upper-cased, and an underscore goes before each upper-case letter, so
     * "serverPropertyId" becomes SERVER_PROPERTY_ID.
     */
    public String getSQLPrimaryKeyName() {
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for(int i=0; i< priKeyCol.length(); i++){
            char chr = priKeyCol.charAt(i);
            Character c = new Character(chr);
            if(i==0){
                retString += c.toString().toUpperCase();
            } else if(Character.isLowerCase(chr)){
                retString += c.toString().toUpperCase();
            } else if(Character.isUpperCase(chr)){
                retString += "_"+c.toString().toUpperCase();
            }
        }
        return retString;
    }

    public String getPropertyKey() {
        return this.propertyKey;
    }
    
    public void setPropertyKey(String propertyKey) {
        this.propertyKey = propertyKey;
    }

    public String getPropertyValue() {
        return this.propertyValue;
    }
    
    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public String getPropertyType() {
        return this.propertyType;
    }
    
    public void setPropertyType(String propertyType) {
        this.propertyType = propertyType;
    }

    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

        /**
         * Asks getDescriptionByLanguage for the text in the given language and falls back to the
         * plain description field only when that returns null; an empty string is returned as is.
         */
        public String getDescription(String languageExt){
        String retValue = getDescriptionByLanguage(languageExt);
        if(retValue==null){
            retValue = this.description;
        }
        return retValue;
    }

}
