/*
 * Mutable, serializable value object that ties a BhomeWidget to three strings (propKey, propValue,
 * type) and is identified by a Long homeWidgetPropertyId. Neither constructor sets the id, so it
 * stays null until setHomeWidgetPropertyId is called, and until then keyEquals, hashCode, toString
 * and getPrimaryKeyValue all see a missing key. The entity and key-name methods return metadata
 * built from the static constants, with getSQLPrimaryKeyName deriving the upper-case underscore
 * column name from the camel-case attribute name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BhomeWidgetProperty extends BaseValueObject implements Serializable {
    public final static String ENTITY_NAME = "BhomeWidgetProperty";
	public final static String ATTRIBUTE_homeWidgetPropertyId = "homeWidgetPropertyId"; 
	public final static String PRIMARY_KEY_COLUMN = "homeWidgetPropertyId";
	private Long homeWidgetPropertyId; 
	public final static String ATTRIBUTE_bhomeWidget = "bhomeWidget";
	private BhomeWidget bhomeWidget;
	public final static String ATTRIBUTE_propKey = "propKey";
	private String propKey;
	public final static String ATTRIBUTE_propValue = "propValue";
	private String propValue;
	public final static String ATTRIBUTE_type = "type";
	private String type;
    public BhomeWidgetProperty() {
    	super();
    }
    
	public BhomeWidgetProperty(BhomeWidget bhomeWidget, String propKey, String propValue, String type) {
    	super();
		this.bhomeWidget = bhomeWidget;
		this.propKey = propKey;
		this.propValue = propValue;
		this.type = type;
	}

	
	public Long getHomeWidgetPropertyId() {
		return this.homeWidgetPropertyId; 
	}

	public void setHomeWidgetPropertyId(Long homeWidgetPropertyId) {
		this.homeWidgetPropertyId = homeWidgetPropertyId;
    }

    /**
     * Prints only the id, so objects that differ only in their other fields print the same.
     */
    public String toString() {
		return new ToStringBuilder(this)
				.append("homeWidgetPropertyId", getHomeWidgetPropertyId())
			.toString();
    }

	/**
	 * Compares only the ids, so two different unsaved instances (both ids null) count as
	 * key-equal, while a null or non-BhomeWidgetProperty argument gives false.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BhomeWidgetProperty) ) return false;
		BhomeWidgetProperty castOther = (BhomeWidgetProperty) other;
		return new EqualsBuilder()
			.append(this.getHomeWidgetPropertyId(), castOther.getHomeWidgetPropertyId())
				.isEquals();
    }

    /**
     * Hashes only the id to stay consistent with keyEquals; every instance with a null id gets the
     * same hash.
     */
    public int hashCode() {
        return new HashCodeBuilder()
			.append(getHomeWidgetPropertyId())
			.toHashCode();
    }
    

    public String getEntityName() {
        return ENTITY_NAME;
    }
    
    /**
     * Maps a null id to 0, so callers cannot tell an unsaved object from one whose stored id
     * really is 0.
     */
    public long getPrimaryKeyValue(){
		if(this.homeWidgetPropertyId != null) {
			 return this.homeWidgetPropertyId.longValue();
		} else {
			return 0;
		}
    }
    
	/**
	 * uuid is not declared in this class, so this returns the field inherited through
	 * BaseValueObject.
	 */
	public String getUUIDValue() {
		return uuid;
	}
    
    public String getPrimaryKeyName() {
        return ATTRIBUTE_homeWidgetPropertyId;
    }
    
	/**
	 * Turns the camel-case attribute name into upper-case words joined by underscores: the first
	 * character is upper-cased, each later lower-case letter is upper-cased, and each later
	 * upper-case letter gets a leading underscore, giving HOME_WIDGET_PROPERTY_ID; characters that
	 * are neither case, such as digits, are dropped.
	 */
	public String getSQLPrimaryKeyName(){		
		String priKeyCol = ATTRIBUTE_homeWidgetPropertyId;
		String retString = "";
		for(int index = 0; index < priKeyCol.length(); index++){
			char chr  = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if(index == 0){
				retString += c.toString().toUpperCase();
			}
			else if(Character.isLowerCase(chr)){
				retString += c.toString().toUpperCase();
			}
			else if(Character.isUpperCase(chr)){
				retString += ("_" + c.toString().toUpperCase());
			}
		}
		
		return retString;
	}

	public BhomeWidget getBhomeWidget() {
		return bhomeWidget;
	}

	public void setBhomeWidget(BhomeWidget bhomeWidget) {
		this.bhomeWidget = bhomeWidget;
	}

	public String getPropKey() {
		return propKey;
	}

	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}

	public String getPropValue() {
		return propValue;
	}

	public void setPropValue(String propValue) {
		this.propValue = propValue;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    
}
