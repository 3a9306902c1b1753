/*
 * Holds one context mapping record as a serializable value object: it links a style map and a
 * publication context, stores node values and a default-root indicator, and owns a set of
 * BpubMappingDetail objects. Each property is paired with an ATTRIBUTE_ constant naming it.
 * Identity is pubContextMappingId alone, which keyEquals, hashCode, toString and
 * getPrimaryKeyValue read. It has no uuid field or uuid accessors of its own, so getUUIDValue
 * hands back whatever the base class holds.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpubContextMapping extends BaseValueObject implements Serializable {

	// Database table name
	public static final String ENTITY_NAME = "BpubContextMapping";

	// Field name to database column mapping
	public static final String ATTRIBUTE_pubContextMappingId = "pubContextMappingId";
	public static final String PRIMARY_KEY_COLUMN = "pubContextMappingId";
	/**
	 * Left null by both constructors; it must be set through setPubContextMappingId before the
	 * object has an identity.
	 */
	private Long pubContextMappingId;

	public static final String ATTRIBUTE_bstyleMap = "bstyleMap";
	private BstyleMap bstyleMap;

	public static final String ATTRIBUTE_bpubContext = "bpubContext";
	private BpubContext bpubContext;

	public static final String ATTRIBUTE_codeSetNodeValue = "codeSetNodeValue";
	private String codeSetNodeValue;

	public static final String ATTRIBUTE_defaultRootInd = "defaultRootInd";
	private Long defaultRootInd;

	public static final String ATTRIBUTE_extendedNodeValue = "extendedNodeValue";
	private String extendedNodeValue;

	// Relationships
	public static final String ATTRIBUTE_bpubMappingDetails = "bpubMappingDetails";
	/**
	 * Starts empty so a default-constructed mapping returns an empty set, not null.
	 */
	private Set<BpubMappingDetail> bpubMappingDetails = new HashSet<BpubMappingDetail>(0);

	/** default constructor */
	public BpubContextMapping() {
	}

	/** constructor with all attributes of table except id */
	public BpubContextMapping(BstyleMap bstyleMap,
							BpubContext bpubContext,
							String codeSetNodeValue,
							Long defaultRootInd, String extendedNodeValue,
							Set<BpubMappingDetail> bpubMappingDetails) {

		this.bstyleMap = bstyleMap;
		this.bpubContext = bpubContext;
		this.codeSetNodeValue = codeSetNodeValue;
		this.defaultRootInd = defaultRootInd;
		this.extendedNodeValue = extendedNodeValue;
		// The given set replaces the default by reference; a null argument leaves the relationship
		// null.
		this.bpubMappingDetails = bpubMappingDetails;
	}

	public Long getPubContextMappingId() {
		return this.pubContextMappingId;
	}

	public void setPubContextMappingId(Long pubContextMappingId) {
		this.pubContextMappingId = pubContextMappingId;
	}

	public String toString() {
		return new ToStringBuilder(this)
				.append("pubContextMappingId", getPubContextMappingId())
				.toString();
	}

	/**
	 * Only the ids are compared: another type or null gives false, and two mappings with null ids
	 * are key-equal, because EqualsBuilder treats two null references as equal.
	 */
	public boolean keyEquals(Object other) {

		if (!(other instanceof BpubContextMapping)) return false;
		BpubContextMapping castOther = (BpubContextMapping)other;
		return new EqualsBuilder().append(getPubContextMappingId(),
		                                  castOther.getPubContextMappingId()).isEquals();
	}

	/**
	 * Because the hash is built from the id alone, it shifts when the id is assigned; assign it
	 * before adding the mapping to any hash-based set.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPubContextMappingId()).toHashCode();
	}


	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	public long getPrimaryKeyValue() {
	
		// A null id is reported as 0.
		return (this.pubContextMappingId!=null) ? this.pubContextMappingId.longValue() : 0;
	}

	public String getUUIDValue(){
	
		// this class has no uuid attribute of its own; the inherited value is used
		return uuid;
	}

	public String getPrimaryKeyName() {
		return this.PRIMARY_KEY_COLUMN;
	}
	/**
	 * Example: "pubContextMappingId" becomes "PUB_CONTEXT_MAPPING_ID". The first character is
	 * upper-cased, each later upper-case letter gets an underscore before it, and characters that
	 * are neither lower nor upper case after the first are dropped.
	 */
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			}
			else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			}
			else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}
		return retString;
	}

	public BstyleMap getBstyleMap() {
		return this.bstyleMap;
	}

	public void setBstyleMap(BstyleMap bstyleMap) {
		this.bstyleMap = bstyleMap;
	}

	public BpubContext getBpubContext() {
		return this.bpubContext;
	}

	public void setBpubContext(BpubContext bpubContext) {
		this.bpubContext = bpubContext;
	}

	public String getCodeSetNodeValue() {
		return this.codeSetNodeValue;
	}

	public void setCodeSetNodeValue(String codeSetNodeValue) {
		this.codeSetNodeValue = codeSetNodeValue;
	}

	public Long getDefaultRootInd() {
		return this.defaultRootInd;
	}

	public void setDefaultRootInd(Long defaultRootInd) {
		this.defaultRootInd = defaultRootInd;
	}

	public String getExtendedNodeValue() {
		return this.extendedNodeValue;
	}

	public void setExtendedNodeValue(String extendedNodeValue) {
		this.extendedNodeValue = extendedNodeValue;
	}

	/**
	 * Returns the stored set itself, so any change a caller makes to it alters this mapping's
	 * details directly.
	 */
	public Set<BpubMappingDetail> getBpubMappingDetails() {
		return this.bpubMappingDetails;
	}

	public void setBpubMappingDetails(Set<BpubMappingDetail> bpubMappingDetails) {
		this.bpubMappingDetails = bpubMappingDetails;
	}

}
