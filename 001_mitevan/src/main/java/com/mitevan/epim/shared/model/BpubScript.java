/*
 * Holds one script record attached to a BpubContext, with a filename and a numeric default
 * indicator, keyed by pubScriptId. toString, keyEquals, hashCode and getPrimaryKeyValue all work
 * from that id alone. So two records with equal ids match whatever their filename or context.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubScript extends BaseValueObject implements Serializable {
	
	public static final String ENTITY_NAME = "BpubScript";
	
	// Identifier fields
	public static final String ATTRIBUTE_pubScriptId = "pubScriptId";
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pubScriptId;
	private Long pubScriptId;
	
	// Relationship fields
	public static final String ATTRIBUTE_bpubContext = "bpubContext";
	private BpubContext bpubContext;
	
	// Value type fields
	public static final String ATTRIBUTE_filename = "filename";
	private String filename;
	
	public static final String ATTRIBUTE_defaultInd = "defaultInd";
	private Long defaultInd;
	
	
	/** default constructor */
	public BpubScript() {
	}

	/** constructor with all fields */
	public BpubScript(BpubContext bpubContext,
			String filename,
			Long defaultInd) {
		// The id is not a parameter and stays null until setPubScriptId is called;
		// getPrimaryKeyValue returns 0 meanwhile.
		this.bpubContext = bpubContext;
		this.filename = filename;
		this.defaultInd = defaultInd;
	}

	public Long getPubScriptId() {
		return this.pubScriptId;
	}

	public void setPubScriptId(Long pubScriptId) {
		this.pubScriptId = pubScriptId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("pubScriptId",
				getPubScriptId()).toString();
	}

	/**
	 * Returns true if the primary key values are equal
	 */
	public boolean keyEquals(Object other) {
		// Null or non-BpubScript arguments return false; equal ids, including two null ids, return
		// true.
		if (!(other instanceof BpubScript))
			return false;
		BpubScript castOther = (BpubScript) other;
		return new EqualsBuilder().append(this.getPubScriptId(), castOther
				.getPubScriptId()).isEquals();
	}

	/**
	 * Built from the id only, consistent with keyEquals, so the value changes when the id is first
	 * set.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPubScriptId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		if (pubScriptId != null) {
			return pubScriptId.longValue();
		}
		return 0;
	}
	
	/**
	 * Returns the uuid field inherited from the base class; this class never sets it.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}	
	
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}
	
	public String getSQLPrimaryKeyName() {
		// Converts PRIMARY_KEY_COLUMN from camelCase by upper-casing the first letter and putting
		// an underscore before each later capital, so pubScriptId becomes PUB_SCRIPT_ID. Digits or
		// other non-letters after the first character are dropped.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for(int index=0;index<priKeyCol.length();index++){
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0){
				retString = retString + c.toString().toUpperCase();
			} else {
				if(Character.isLowerCase(chr)){
					retString = retString + c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}
	
	public BpubContext getBpubContext() {
		return bpubContext;
	}

	public void setBpubContext(BpubContext bpubContext) {
		this.bpubContext = bpubContext;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getDefaultInd() {
		return this.defaultInd;
	}

	public void setDefaultInd(Long defaultInd) {
		this.defaultInd = defaultInd;
	}

}
