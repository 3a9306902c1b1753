/*
 * Holds one link entry of an import configuration detail: a back reference to a
 * BimportConfigDetail, a BlinkRelationship, a short name and a parentIcdId number. Identity rests
 * only on importConfigLinkId, which no constructor sets; keyEquals, hashCode, toString and
 * getPrimaryKeyValue read just that key. The back reference is a plain field, so setting it does
 * not put this link into the detail's bimportConfigLinks set.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BimportConfigLink extends BaseValueObject implements
		java.io.Serializable {

	// Constructors

	/** default constructor */
	public BimportConfigLink() {
	}

	/** full constructor */
	public BimportConfigLink(BimportConfigDetail bimportConfigDetail,
			BlinkRelationship blinkRelationship, String shortName,
			Long parentIcdId) {
		// All four arguments are stored as given. The key stays null until setImportConfigLinkId
		// is called.
		this.bimportConfigDetail = bimportConfigDetail;
		this.blinkRelationship = blinkRelationship;
		this.shortName = shortName;
		this.parentIcdId = parentIcdId;
	}


	// Properties

	// Entity Name
	public final static String ENTITY_NAME = "BimportConfigLink";
	// Attributes
	// Primary Key
	public static final transient String ATTRIBUTE_importConfigLinkId = "importConfigLinkId";
	public static final String PRIMARY_KEY_COLUMN = "importConfigLinkId";

	/**
	 * This key is null until it is set. In that state, unsaved links all compare equal under
	 * keyEquals and report 0 from getPrimaryKeyValue.
	 */
	private Long importConfigLinkId;

	public static final transient String ATTRIBUTE_bimportConfigDetail = "bimportConfigDetail";
	private BimportConfigDetail bimportConfigDetail;
	public static final transient String ATTRIBUTE_blinkRelationship = "blinkRelationship";
	private BlinkRelationship blinkRelationship;
	public static final transient String ATTRIBUTE_shortName = "shortName";
	private String shortName;
	public static final transient String ATTRIBUTE_parentIcdId = "parentIcdId";
	private Long parentIcdId;

	// End Attributes

	public Long getImportConfigLinkId() {
		return importConfigLinkId;
	}

	public void setImportConfigLinkId(Long importConfigLinkId) {
		this.importConfigLinkId = importConfigLinkId;
	}

	public String toString() {
		return new ToStringBuilder(this).append(
				"importConfigLinkId", getImportConfigLinkId())
				.toString();
	}

	/**
	 * Returns false for null or any non-BimportConfigLink. Otherwise it compares only the ids with
	 * EqualsBuilder, where two null ids count as equal.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BimportConfigLink))
			return false;
		BimportConfigLink castOther = (BimportConfigLink) other;
		return new EqualsBuilder().append(this.getImportConfigLinkId(),
				castOther.getImportConfigLinkId()).isEquals();
	}

	/**
	 * The hash depends only on the key, matching keyEquals. Changing the id after storing the link
	 * in a HashSet leaves it unreachable there.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getImportConfigLinkId())
		.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * A null key becomes 0, the same value that a stored id of 0 would give.
	 */
	public long getPrimaryKeyValue() {
		long retVal = 0;
		if (getImportConfigLinkId() != null) {
			retVal = getImportConfigLinkId();
		}
		return retVal;
	}

	/**
	 * No uuid field is declared in this class, so this reads one inherited from the superclass
	 * chain. This class offers no setter for it.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	// Turns the camel-case key name into an upper-case, underscore-separated column name
	public String getSQLPrimaryKeyName() {
		// Tracing "importConfigLinkId" gives "IMPORT_CONFIG_LINK_ID". The first letter gets no
		// underscore, and characters that are neither upper- nor lower-case would be dropped.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		Character c = null;
		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr);
			if (index == 0)
				retString += c.toString().toUpperCase();
			else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}
		return retString;
	}

	public BimportConfigDetail getBimportConfigDetail() {
		return bimportConfigDetail;
	}

	public void setBimportConfigDetail(BimportConfigDetail bimportConfigDetail) {
		this.bimportConfigDetail = bimportConfigDetail;
	}
	
	public BlinkRelationship getBlinkRelationship() {
		return blinkRelationship;
	}

	public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
		this.blinkRelationship = blinkRelationship;
	}
	
	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	public Long getParentIcdId() {
		return parentIcdId;
	}

	public void setParentIcdId(Long parentIcdId) {
		this.parentIcdId = parentIcdId;
	}
	

	// End Properties

}
