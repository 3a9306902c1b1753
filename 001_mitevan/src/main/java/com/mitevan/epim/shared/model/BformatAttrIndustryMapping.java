/*
 * Models one link between a BformatAttr and a BformatAttrIndustry as a stored value object
 * identified by a Long key. Identity rests on that key alone: keyEquals, hashCode and toString
 * read only formatAttrIndustryMapId, and getPrimaryKeyValue reports 0 until the key is set. The
 * name methods build the entity name, the key name and an upper-case underscore form of the key
 * from the class constants.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BformatAttrIndustryMapping extends BaseValueObject implements Serializable {

	//Constants for the entity Bformat Attribute to Industry Mapping
	public static final String ENTITY_NAME = "BformatAttrIndustryMapping";
	public static final String ATTRIBUTE_formatAttrIndustryMapId = "formatAttrIndustryMapId";
	/**
	 * Holds the same text as the attribute constant above it, and getSQLPrimaryKeyName derives its
	 * column form from this value, so changing it changes both key names this class reports.
	 */
	public static final String PRIMARY_KEY_COLUMN = "formatAttrIndustryMapId";
	// primary key
	private Long formatAttrIndustryMapId;

	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	// many to one
	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_bformatAttrIndustry = "bformatAttrIndustry";
	// many to one
	private BformatAttrIndustry bformatAttrIndustry;

	// default constructor
	public BformatAttrIndustryMapping() {
	}
	/**
	 * Leaves the key null, so the new mapping reports 0 from getPrimaryKeyValue until
	 * setFormatAttrIndustryMapId is called.
	 */
	public BformatAttrIndustryMapping(BformatAttr bformatAttr, BformatAttrIndustry bformatAttrIndustry) {
		this.bformatAttr = bformatAttr;
		this.bformatAttrIndustry = bformatAttrIndustry;
	}

	// property accessors
	public Long getFormatAttrIndustryMapId() {
		return formatAttrIndustryMapId;
	}
	public void setFormatAttrIndustryMapId(Long id) {
		this.formatAttrIndustryMapId = id;
	}
	public String toString() {
		return new ToStringBuilder(this).append("formatAttrIndustryMapId", getFormatAttrIndustryMapId()).toString();
	}

	/**
	 * Two mappings whose keys are both null count as equal here, because EqualsBuilder treats two
	 * nulls as matching; the linked attribute and industry are never compared.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BformatAttrIndustryMapping) ) return false;
		BformatAttrIndustryMapping castOther = (BformatAttrIndustryMapping) other;
		return new EqualsBuilder().append(this.getFormatAttrIndustryMapId(), castOther.getFormatAttrIndustryMapId())
				.isEquals();
	}

	public int hashCode() {
		return new HashCodeBuilder().append(getFormatAttrIndustryMapId()).toHashCode();
	}
	public String getEntityName(){
		return ENTITY_NAME;
	}
	public long getPrimaryKeyValue(){
		if(formatAttrIndustryMapId != null){
			return formatAttrIndustryMapId.longValue();
		}else{
			return 0l;
		}
	}	
	/**
	 * Returns the uuid field inherited from BaseValueObject, since this class declares none of its
	 * own.
	 */
	public String getUUIDValue(){
		return this.uuid;
	}
	public String getPrimaryKeyName(){
		return PRIMARY_KEY_COLUMN;
	}
	public String getSQLPrimaryKeyName(){
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		// Upper-cases the first character and every lower-case letter, and puts an underscore
		// before each later capital, so formatAttrIndustryMapId becomes
		// FORMAT_ATTR_INDUSTRY_MAP_ID; a later character that is neither lower- nor upper-case,
		// such as a digit, is dropped.
		for(int index = 0; index < priKeyCol.length(); index++){
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if(index == 0){
				retString += c.toString().toUpperCase();
			} else if(Character.isLowerCase(chr)){
				retString += c.toString().toUpperCase();
			}else if(Character.isUpperCase(chr)){
				retString += "_" + c.toString().toUpperCase();
			}	
		}
		return retString;
	}
	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}
	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}
	public BformatAttrIndustry getBformatAttrIndustry() {
		return bformatAttrIndustry;
	}
	public void setBformatAttrIndustry(BformatAttrIndustry bformatAttrIndustry) {
		this.bformatAttrIndustry = bformatAttrIndustry;
	}
}
