/*
 * Holds one style map: its group, name, description, who created and last updated it and when, and
 * sets of BpubContext, BdesignElement and BpubContextMapping objects. Name and description can be
 * read per language, falling back to the stored text. The no-argument constructor leaves each set
 * empty, while the full constructor and the setters put the given set in its place, so the sets
 * stay non-null unless null is passed in. Key handling, hashing and text form rest on styleMapId
 * alone.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BstyleMap extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "BstyleMap";

    // Attributes
    public static final String ATTRIBUTE_styleMapId = "styleMapId";
    public static final String PRIMARY_KEY_COLUMN = "styleMapId";
    private Long styleMapId;

    public static final String ATTRIBUTE_bstyleMapGroup = "bstyleMapGroup";
    /**
     * Held as the group object itself, not its id.
     */
    private BstyleMapGroup bstyleMapGroup;

    public static final String ATTRIBUTE_name = "name";
    private String name;

    public static final String ATTRIBUTE_description = "description";
    private String description;

    public static final String ATTRIBUTE_createdBy = "createdBy";
    /**
     * Stored as a plain Long, unlike the group, which is held as an object.
     */
    private Long createdBy;

    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    private Timestamp creationDatetime;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_bpubContexts = "bpubContexts";
    /**
     * Starts as an empty HashSet with initial capacity 0, so the getter on a default-built object
     * does not return null; the full constructor and setBpubContexts replace it outright.
     */
    private Set<BpubContext> bpubContexts = new HashSet<BpubContext>(0);

    public static final String ATTRIBUTE_bdesignElements = "bdesignElements";
    private Set<BdesignElement> bdesignElements = new HashSet<BdesignElement>(0);

    public static final String ATTRIBUTE_bpubContextMappings = "bpubContextMappings";
    private Set<BpubContextMapping> bpubContextMappings = new HashSet<BpubContextMapping>(0);

    // Constructors
    public BstyleMap() {
        super();
    }

    /**
     * Replaces the three empty default sets with the given ones, which are stored without copying
     * and may be null; styleMapId stays null.
     */
    public BstyleMap(BstyleMapGroup bstyleMapGroup,String name,String description,Long createdBy,Timestamp creationDatetime,Long lastUpdateBy,Timestamp lastUpdateDatetime,Set<BpubContext> bpubContexts,Set<BdesignElement> bdesignElements,Set<BpubContextMapping> bpubContextMappings){
        super();
        this.bstyleMapGroup = bstyleMapGroup;
        this.name = name;
        this.description = description;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.bpubContexts = bpubContexts;
        this.bdesignElements = bdesignElements;
        this.bpubContextMappings = bpubContextMappings;
    }

    // Accessors
    public Long getStyleMapId() {
        return styleMapId;
    }

    public void setStyleMapId(Long styleMapId) {
        this.styleMapId = styleMapId;
    }
    public String toString() {
        return new ToStringBuilder(this).append("styleMapId", getStyleMapId())
                .toString();
    }

    /**
     * Compares styleMapId only, so two maps with the same id but different names are equal, as are
     * two with null ids.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof BstyleMap) ) return false;
        BstyleMap castOther = (BstyleMap) other;
        return new EqualsBuilder().append(this.getStyleMapId(), castOther.getStyleMapId())
                .isEquals();
    }

    /**
     * Hash of styleMapId alone, agreeing with keyEquals; changing the id after adding the object
     * to a hashed set changes its hash.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getStyleMapId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null id gives 0, which cannot be told apart from an id of 0.
     */
    public long getPrimaryKeyValue() {
        if (this.styleMapId != null ) {
            return this.styleMapId;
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
     * Same conversion as in the other model classes: the first character and later lower-case
     * letters are upper-cased, an underscore goes before each upper-case letter, and other
     * characters after the first are dropped. "styleMapId" becomes STYLE_MAP_ID.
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

    public BstyleMapGroup getBstyleMapGroup() {
        return this.bstyleMapGroup;
    }
    
    public void setBstyleMapGroup(BstyleMapGroup bstyleMapGroup) {
        this.bstyleMapGroup = bstyleMapGroup;
    }

    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatedBy() {
        return this.createdBy;
    }
    
    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Timestamp getCreationDatetime() {
        return this.creationDatetime;
    }
    
    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }
    
    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }
    
    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    /**
     * Returns the live set, so adding to it changes this object's contents.
     */
    public Set<BpubContext> getBpubContexts() {
        return this.bpubContexts;
    }
    
    public void setBpubContexts(Set<BpubContext> bpubContexts) {
        this.bpubContexts = bpubContexts;
    }

    public Set<BdesignElement> getBdesignElements() {
        return this.bdesignElements;
    }
    
    public void setBdesignElements(Set<BdesignElement> bdesignElements) {
        this.bdesignElements = bdesignElements;
    }

    public Set<BpubContextMapping> getBpubContextMappings() {
        return this.bpubContextMappings;
    }
    
    public void setBpubContextMappings(Set<BpubContextMapping> bpubContextMappings) {
        this.bpubContextMappings = bpubContextMappings;
    }

        /**
         * Asks getNameByLanguage for the name in the given language and uses the name field only
         * when that returns null.
         */
        public String getName(String languageExt){
        String retValue = getNameByLanguage(languageExt);
        if(retValue==null){
            retValue = this.name;
        }
        return retValue;
    }
    /**
     * Same fallback for the description: getDescriptionByLanguage first, and the description field
     * when that returns null.
     */
    public String getDescription(String languageExt){
        String retValue = getDescriptionByLanguage(languageExt);
        if(retValue==null){
            retValue = this.description;
        }
        return retValue;
    }
}
