/*
 * Models an event handler record with a type, name, description, two Long indicator fields and
 * audit columns, plus the set of BeventHandlerFilter records that point back to it. Identity is by
 * eventHandlerId: keyEquals, hashCode and toString read only that field, and getPrimaryKeyValue
 * reports 0 while it is null. getSQLPrimaryKeyName derives the key's column name by converting the
 * camelCase property name to upper-case words joined by underscores. The language-aware getName
 * and getDescription first ask the base type for a translated value and fall back to the plain
 * field when none comes back.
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

@SuppressWarnings("serial")
public class BeventHandler extends BaseValueObject implements Serializable {

     //---------------------------------------------------------------------------------------
     // Entity Name
     //---------------------------------------------------------------------------------------

     public static final String ENTITY_NAME = "BeventHandler";

     //---------------------------------------------------------------------------------------
     // Attribute Constants
     //---------------------------------------------------------------------------------------

    public static final String ATTRIBUTE_eventHandlerId = "eventHandlerId";
    /**
     * Holds the property name, not the SQL column; getSQLPrimaryKeyName converts it to
     * EVENT_HANDLER_ID.
     */
    public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_eventHandlerId;
    public static final String ATTRIBUTE_eventType = "eventType";
    public static final String ATTRIBUTE_name = "name";
    public static final String ATTRIBUTE_description = "description";
    public static final String ATTRIBUTE_enabledInd = "enabledInd";
    public static final String ATTRIBUTE_validInd = "validInd";
    public static final String ATTRIBUTE_createdBy = "createdBy";
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    public static final String ATTRIBUTE_beventHandlerFilters = "beventHandlerFilters";

     //---------------------------------------------------------------------------------------
     // Private Fields
     //---------------------------------------------------------------------------------------

     private Long eventHandlerId;
     private String eventType;
     private String name;
     private String description;
     private Long enabledInd;
     private Long validInd;
     private Long createdBy;
     private Timestamp creationDatetime;
     private Long lastUpdateBy;
     private Timestamp lastUpdateDatetime;
     /**
      * Starts as an empty HashSet, so a default-constructed handler returns a usable set from
      * getBeventHandlerFilters; the full constructor and the setter replace this reference with
      * whatever is passed, null included.
      */
     private Set<BeventHandlerFilter> beventHandlerFilters = new HashSet<BeventHandlerFilter>(0);

     //---------------------------------------------------------------------------------------
     // Constructors
     //---------------------------------------------------------------------------------------

    public BeventHandler() {
    }
	
    /**
     * Sets every field except eventHandlerId, which stays null until setEventHandlerId is called;
     * the filter set is stored by reference, so later changes to the caller's set show up here.
     */
    public BeventHandler(String eventType, String name, String description, Long enabledInd, Long validInd, Long createdBy, Timestamp creationDatetime, Long lastUpdateBy, Timestamp lastUpdateDatetime, Set<BeventHandlerFilter> beventHandlerFilters) {
        this.eventType = eventType;
        this.name = name;
        this.description = description;
        this.enabledInd = enabledInd;
        this.validInd = validInd;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.beventHandlerFilters = beventHandlerFilters;
    }

     //---------------------------------------------------------------------------------------
     // Getter/Setters
     //---------------------------------------------------------------------------------------

    public Long getEventHandlerId() {
        return this.eventHandlerId;
    }
    
    public void setEventHandlerId(Long eventHandlerId) {
        this.eventHandlerId = eventHandlerId;
    }

     //---------------------------------------------------------------------------------------
     // Object Methods
     //---------------------------------------------------------------------------------------

     public String toString() {
       // Prints only the key, after ToStringBuilder's default class-name and identity-hash prefix.
       return new ToStringBuilder(this)
           .append(BeventHandler.ATTRIBUTE_eventHandlerId, getEventHandlerId())
           .toString();
     }

     /**
      * Compares eventHandlerId alone; two handlers with null ids are key-equal, and any other type
      * or null gives false.
      */
     public boolean keyEquals(Object other) {
         if ( !(other instanceof BeventHandler) ) return false;
         BeventHandler castOther = (BeventHandler) other;
         return new EqualsBuilder()
             .append(this.getEventHandlerId(), castOther.getEventHandlerId())
             .isEquals();
    }

     /**
      * Hashes eventHandlerId alone so it matches keyEquals; the value changes once the id is set,
      * unlike BeventHandlerFilter, whose hash is fixed.
      */
     public int hashCode() {
         return new HashCodeBuilder()
             .append(getEventHandlerId())
             .toHashCode();
     }


@Override	
public String getEntityName() {
	return ENTITY_NAME;
}


@Override
public long getPrimaryKeyValue() {
	// A null key maps to 0, as in BenablePub and BeventHandlerFilter.
	if(this.eventHandlerId != null){
		return this.eventHandlerId.longValue();
	} else {
		return 0;
	}
}

public String getUUIDValue() {
	return this.uuid;
}

@Override
public String getPrimaryKeyName() {
	return ATTRIBUTE_eventHandlerId;
}


@Override
public String getSQLPrimaryKeyName() {
	String retString ="";
	String priKeyCol =ATTRIBUTE_eventHandlerId;
	// Walks eventHandlerId one character at a time. The first character is upper-cased without a
	// separator, each later lower-case letter is upper-cased, and each later upper-case letter
	// gets an underscore before it, giving EVENT_HANDLER_ID.
	for (int index = 0; index < priKeyCol.length(); index++) { 
	   char chr = priKeyCol.charAt(index);
	   Character c = new Character(chr);
	   if ( index == 0 ){
	     retString = retString + c.toString().toUpperCase();
	   } else {
	    // Characters that are neither lower- nor upper-case, such as digits or underscores, match
	    // no branch and are dropped from the result.
	    if( Character.isLowerCase(chr) ) {
	      retString = retString + c.toString().toUpperCase();
	    } else if (Character.isUpperCase(chr) )  {
			retString = retString + "_"+ c.toString().toUpperCase();
	    }  
	   }	

	}
	return retString;
}

public String getEventType() {
    return this.eventType;
}

public void setEventType(String eventType) {
    this.eventType = eventType;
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

public Long getEnabledInd() {
    return this.enabledInd;
}

public void setEnabledInd(Long enabledInd) {
    this.enabledInd = enabledInd;
}

public Long getValidInd() {
    return this.validInd;
}

public void setValidInd(Long validInd) {
    this.validInd = validInd;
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
 * Returns the live set, not a copy, so adding to it changes this handler; the added filter's own
 * beventHandler field is not set by this.
 */
public Set<BeventHandlerFilter> getBeventHandlerFilters() {
    return this.beventHandlerFilters;
}

public void setBeventHandlerFilters(Set<BeventHandlerFilter> beventHandlerFilters) {
    this.beventHandlerFilters = beventHandlerFilters;
}

//---------------------------------------------------------------------------------------
// I18N Methods
//---------------------------------------------------------------------------------------

public String getName(String languageExt) {
	// Asks the base type for the name in the given language; only a null result falls back to the
	// plain name field.
	String retValue = this.getNameByLanguage(languageExt);
	if(retValue == null){
		retValue = this.name;
	}
	return retValue;
}

public String getDescription(String languageExt) {
	// Same fallback as getName(String): a null per-language description yields the description
	// field.
	String retValue = this.getDescriptionByLanguage(languageExt);
	if(retValue == null){
		retValue = this.description;
	}
	return retValue;
}
}

/*	END BeventHandler*/
