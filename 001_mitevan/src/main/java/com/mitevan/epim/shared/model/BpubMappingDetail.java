/*
 * Carries one detail record linking a BdesignElement to a BpubContextMapping. It also holds a
 * display name, two formula strings, an icon priority list, two numeric indicators and a sequence
 * number. Identity rests on pubMappingDetailId alone: toString, keyEquals, hashCode and
 * getPrimaryKeyValue read only that field. getSQLPrimaryKeyName derives a column name from the
 * same PRIMARY_KEY_COLUMN string. Each ATTRIBUTE_ constant spells the name of the field declared
 * beside it, so callers can refer to properties by string.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubMappingDetail extends BaseValueObject implements Serializable {
	
	public static final String ENTITY_NAME = "BpubMappingDetail";
	
	// Identifier fields
	public static final String ATTRIBUTE_pubMappingDetailId = "pubMappingDetailId";
	/**
	 * Aliases the id's property name rather than holding a column name; getSQLPrimaryKeyName turns
	 * it into column form.
	 */
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pubMappingDetailId;
	/**
	 * Stays null until setPubMappingDetailId is called, since neither constructor assigns it.
	 */
	private Long pubMappingDetailId;
	
	// Relationship fields
	public static final String ATTRIBUTE_bdesignElement = "bdesignElement";
	private BdesignElement bdesignElement;
	
	public static final String ATTRIBUTE_bpubContextMapping = "bpubContextMapping";
	private BpubContextMapping bpubContextMapping;
	
	// Value type fields
	public static final String ATTRIBUTE_elementDisplayName = "elementDisplayName";
	private String elementDisplayName;
	
	public static final String ATTRIBUTE_elementFormula = "elementFormula";
	private String elementFormula;
	
	public static final String ATTRIBUTE_iconPriorityList = "iconPriorityList";
	private String iconPriorityList;
	
	public static final String ATTRIBUTE_sqlFormula = "sqlFormula";
	private String sqlFormula;
	
	public static final String ATTRIBUTE_formulaInd = "formulaInd";
	private Long formulaInd;
	
	public static final String ATTRIBUTE_dataRequiredInd = "dataRequiredInd";
	private Long dataRequiredInd;
	
	public static final String ATTRIBUTE_seqNum = "seqNum";
	private Long seqNum;
	
	
	/** default constructor */
	public BpubMappingDetail() {
	}

	/** constructor with all fields */
	public BpubMappingDetail(BdesignElement bdesignElement,
			BpubContextMapping bpubContextMapping,
			String elementDisplayName,
			String elementFormula,
			String iconPriorityList,
			String sqlFormula,
			Long formulaInd,
			Long dataRequiredInd,
			Long seqNum) {
		// Sets every field except the id, so getPrimaryKeyValue reports 0 until an id is assigned
		// separately.
		this.bdesignElement = bdesignElement;
		this.bpubContextMapping = bpubContextMapping;
		this.elementDisplayName = elementDisplayName;
		this.elementFormula = elementFormula;
		this.iconPriorityList = iconPriorityList;
		this.sqlFormula = sqlFormula;
		this.formulaInd = formulaInd;
		this.dataRequiredInd = dataRequiredInd;
		this.seqNum = seqNum;
	}

	public Long getPubMappingDetailId() {
		return this.pubMappingDetailId;
	}

	public void setPubMappingDetailId(Long pubMappingDetailId) {
		this.pubMappingDetailId = pubMappingDetailId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("pubMappingDetailId",
				getPubMappingDetailId()).toString();
	}

	/**
	 * Returns true if the primary key values are equal
	 */
	public boolean keyEquals(Object other) {
		// A null or differently typed argument fails instanceof and yields false. Two instances
		// whose ids are both null compare equal, because EqualsBuilder treats two null references
		// as equal. Relations and value fields play no part.
		if (!(other instanceof BpubMappingDetail))
			return false;
		BpubMappingDetail castOther = (BpubMappingDetail) other;
		return new EqualsBuilder().append(this.getPubMappingDetailId(), castOther
				.getPubMappingDetailId()).isEquals();
	}

	/**
	 * Hashes only the id, matching keyEquals, so an object's hash changes when its id is first
	 * set; it should not sit in a hash-based collection across that change.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPubMappingDetailId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
		// Maps a missing id to 0 so the primitive long return never unboxes a null.
		if (pubMappingDetailId != null) {
			return pubMappingDetailId.longValue();
		}
		return 0;
	}
	
	public String getUUIDValue() {
		// Reads the uuid field inherited from the base class; nothing in this class assigns it.
		return this.uuid;
	}	
	
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}
	
	public String getSQLPrimaryKeyName() {
		// Turns the camelCase key name into upper-case underscore form. The first character is
		// upper-cased, each later lower-case letter is upper-cased, and each later capital gets an
		// underscore in front. Tracing pubMappingDetailId gives PUB_MAPPING_DETAIL_ID. Later
		// characters that are neither lower nor upper case, such as digits or underscores, are
		// dropped.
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
	
	public BdesignElement getBdesignElement() {
		return bdesignElement;
	}

	public void setBdesignElement(BdesignElement bdesignElement) {
		this.bdesignElement = bdesignElement;
	}
	public BpubContextMapping getBpubContextMapping() {
		return bpubContextMapping;
	}

	public void setBpubContextMapping(BpubContextMapping bpubContextMapping) {
		this.bpubContextMapping = bpubContextMapping;
	}

	public String getElementDisplayName() {
		return this.elementDisplayName;
	}

	public void setElementDisplayName(String elementDisplayName) {
		this.elementDisplayName = elementDisplayName;
	}

	public String getElementFormula() {
		return this.elementFormula;
	}

	public void setElementFormula(String elementFormula) {
		this.elementFormula = elementFormula;
	}

	public String getIconPriorityList() {
		return this.iconPriorityList;
	}

	public void setIconPriorityList(String iconPriorityList) {
		this.iconPriorityList = iconPriorityList;
	}

	public String getSqlFormula() {
		return this.sqlFormula;
	}

	public void setSqlFormula(String sqlFormula) {
		this.sqlFormula = sqlFormula;
	}

	public Long getFormulaInd() {
		return this.formulaInd;
	}

	public void setFormulaInd(Long formulaInd) {
		this.formulaInd = formulaInd;
	}

	public Long getDataRequiredInd() {
		return this.dataRequiredInd;
	}

	public void setDataRequiredInd(Long dataRequiredInd) {
		this.dataRequiredInd = dataRequiredInd;
	}

	public Long getSeqNum() {
		return this.seqNum;
	}

	public void setSeqNum(Long seqNum) {
		this.seqNum = seqNum;
	}

}
