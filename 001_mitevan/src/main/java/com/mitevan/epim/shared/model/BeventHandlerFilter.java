/*
 * Models one filter row owned by a BeventHandler, holding its own Long key, a reference to the
 * handler and an objectId. Key handling mirrors BeventHandler: keyEquals and toString use
 * eventHandlerFilterId, and getPrimaryKeyValue reports 0 while it is null. getSQLPrimaryKeyName
 * turns the camelCase key name into EVENT_HANDLER_FILTER_ID.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("serial")
public class BeventHandlerFilter extends BaseValueObject implements Serializable {

     //---------------------------------------------------------------------------------------
     // Entity Name
     //---------------------------------------------------------------------------------------
    
     public static final String ENTITY_NAME = "BeventHandlerFilter";

     //---------------------------------------------------------------------------------------
     // Attribute Constants
     //---------------------------------------------------------------------------------------

    public static final String ATTRIBUTE_eventHandlerFilterId = "eventHandlerFilterId";
    public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_eventHandlerFilterId;
    public static final String ATTRIBUTE_beventHandler = "beventHandler";
    public static final String ATTRIBUTE_objectId = "objectId";

     //---------------------------------------------------------------------------------------
     // Private Fields
     //---------------------------------------------------------------------------------------

     private Long eventHandlerFilterId;
     private BeventHandler beventHandler;
     private Long objectId;

     //---------------------------------------------------------------------------------------
     // Constructors
     //---------------------------------------------------------------------------------------

    public BeventHandlerFilter() {
    }

    /**
     * Leaves both the key and beventHandler null; the handler stays unset until setBeventHandler
     * is called.
     */
    public BeventHandlerFilter(Long objectId) {
        this.objectId = objectId;
    }

    /**
     * Stores the handler reference only; the new filter is not added to the handler's filter set
     * here.
     */
    public BeventHandlerFilter(BeventHandler beventHandler, Long objectId) {
       this.beventHandler = beventHandler;
       this.objectId = objectId;
    }

     //---------------------------------------------------------------------------------------
     // Getter/Setters
     //---------------------------------------------------------------------------------------

    public Long getEventHandlerFilterId() {
        return this.eventHandlerFilterId;
    }
    
    public void setEventHandlerFilterId(Long eventHandlerFilterId) {
        this.eventHandlerFilterId = eventHandlerFilterId;
    }

     //---------------------------------------------------------------------------------------
     // Object Methods
     //---------------------------------------------------------------------------------------

     public String toString() {
       return new ToStringBuilder(this)
           .append(BeventHandlerFilter.ATTRIBUTE_eventHandlerFilterId, getEventHandlerFilterId())
           .toString();
     }

     /**
      * Compares eventHandlerFilterId alone; two filters that both lack an id are key-equal, and a
      * non-filter or null argument gives false.
      */
     public boolean keyEquals(Object other) {
         if ( !(other instanceof BeventHandlerFilter) ) return false;
         BeventHandlerFilter castOther = (BeventHandlerFilter) other;
			return new EqualsBuilder()
				.append(this.getEventHandlerFilterId(), castOther.getEventHandlerFilterId())
			   .isEquals();
     }

     /**
      * Hashes the entity name only, not the id or beventHandler, so hashing does not reach into the
      * handler and a filter added to the handler's HashSet before its id is set keeps its bucket
      * when the id is assigned.
      */
     public int hashCode() {
         // Every filter gets the same hash, whatever its id or objectId, so in the handler's
         // HashSet all filters share one bucket and each lookup compares against every one of
         // them.
         return new HashCodeBuilder()
             .append(ENTITY_NAME)
             .toHashCode();
     }

@Override	
public String getEntityName() {
	return ENTITY_NAME;
}


@Override
public long getPrimaryKeyValue() {
	// A null key maps to 0, so a new filter reports 0 until setEventHandlerFilterId is called.
	if(this.eventHandlerFilterId != null){
		return this.eventHandlerFilterId.longValue();
	} else {
		return 0;
	}
}

public String getUUIDValue() {
	return this.uuid;
}

@Override
public String getPrimaryKeyName() {
	return ATTRIBUTE_eventHandlerFilterId;
}


@Override
public String getSQLPrimaryKeyName() {
	String retString ="";
	String priKeyCol =ATTRIBUTE_eventHandlerFilterId;
	for (int index = 0; index < priKeyCol.length(); index++) { 
	   char chr = priKeyCol.charAt(index);
	   Character c = new Character(chr);
	   if ( index == 0 ){
	     retString = retString + c.toString().toUpperCase();
	   } else {
	    if( Character.isLowerCase(chr) ) {
	      retString = retString + c.toString().toUpperCase();
	    } else if (Character.isUpperCase(chr) )  {
			retString = retString + "_"+ c.toString().toUpperCase();
	    }  
	   }	

	}
	return retString;
}

public BeventHandler getBeventHandler() {
	return this.beventHandler;
}

/**
 * Replaces the reference only; a filter moved to another handler stays in the old handler's set
 * until it is removed there.
 */
public void setBeventHandler(BeventHandler beventHandler) {
	this.beventHandler = beventHandler;
}

public Long getObjectId() {
    return this.objectId;
}

public void setObjectId(Long objectId) {
    this.objectId = objectId;
}

}

/*	END BeventHandlerFilter*/
