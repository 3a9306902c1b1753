/*
 * Holds xsd and xslt text tied to one BformatAttr as a stored value object keyed by a Long id.
 * Identity comes only from formatAttrStyleId: keyEquals, hashCode and toString use nothing else,
 * and getPrimaryKeyValue gives 0 while it is null. A second pair of strings, xsdStr and xsltStr,
 * sits beside xsd and xslt with its own accessors, but the constructor does not set it and it has
 * no ATTRIBUTE_ constant.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BformatAttrStyle extends BaseValueObject implements Serializable {

	//Constants for the entity Bformat Attribute Style
	public static final String ENTITY_NAME = "BformatAttrStyle";
	public static final String ATTRIBUTE_formatAttrStyleId = "formatAttrStyleId";
	public static final String PRIMARY_KEY_COLUMN = "formatAttrStyleId";
	// primary key
	private Long formatAttrStyleId;

	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	// many to one
	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_xsd = "xsd";
	// property field
	private String xsd;

	public static final String ATTRIBUTE_xslt = "xslt";
	// property field
	private String xslt;

	/**
	 * Kept apart from xsd and xslt; nothing in this class copies values between the two pairs, so
	 * setting one never changes the other.
	 */
	private String xsdStr;
	private String xsltStr;

	// default constructor
	public BformatAttrStyle() {
	}

	// constructor with all properties except the _primary key_ field
	public BformatAttrStyle(BformatAttr bformatAttr, String xsd, String xslt) {
		this.bformatAttr = bformatAttr;
		this.xsd = xsd;
		this.xslt = xslt;
	}

	// property accessors
	public Long getFormatAttrStyleId() {
		return formatAttrStyleId;
	}

	public void setFormatAttrStyleId(Long id) {
		this.formatAttrStyleId = id;
	}
	public String toString() {
		return new ToStringBuilder(this).append("formatAttrStyleId", getFormatAttrStyleId()).toString();
	}
	/**
	 * Both keys null counts as a match, since EqualsBuilder treats two nulls as equal, so two
	 * unsaved styles are key-equal whatever their xsd or xslt hold.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BformatAttrStyle) ) return false;
		BformatAttrStyle castOther = (BformatAttrStyle) other;
		return new EqualsBuilder().append(this.getFormatAttrStyleId(), castOther.getFormatAttrStyleId())
				.isEquals();
	}

	/**
	 * Every style with a null id gets the same hash value, as only the id is fed to the builder.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getFormatAttrStyleId()).toHashCode();
	}
	public String getEntityName(){
		return ENTITY_NAME;
	}
	public long getPrimaryKeyValue(){
		if(formatAttrStyleId != null){
			return formatAttrStyleId.longValue();
		}else{
			return 0l;
		}
	}
	/**
	 * Returns the uuid field inherited from BaseValueObject, as no uuid is declared here.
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
		// Turns formatAttrStyleId into FORMAT_ATTR_STYLE_ID: the first character and each
		// lower-case letter are upper-cased, and an underscore goes before each later capital.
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
	public String getXsd() {
		return xsd;
	}
	public void setXsd(String xsd) {
		this.xsd = xsd;
	}
	public String getXslt() {
		return xslt;
	}
	public void setXslt(String xslt) {
		this.xslt = xslt;
	}
	public String getXsdStr() {
		return xsdStr;
	}
	public void setXsdStr(String str) {
		this.xsdStr = str;
	}
	public String getXsltStr() {
		return xsltStr;
	}
	public void setXsltStr(String str) {
		this.xsltStr = str;
	}

}
