/*
 * Holds an itemId and a free reasonText together with references to a BmasterRepository and a
 * BcodeSetDetail, as a serializable value object. Identity rests only on itemRejectId, which the
 * full constructor does not set; keyEquals, hashCode, toString and getPrimaryKeyValue read only
 * that key. Getters and setters pass values through without checks.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BitemReject extends BaseValueObject implements
		java.io.Serializable {

	// Constructors

	/** default constructor */
	public BitemReject() {
	}

	/** full constructor */
	public BitemReject(BmasterRepository bmasterRepository,
			BcodeSetDetail bcodeSetDetail, Long itemId, String reasonText) {
		// The key is not a parameter, so it stays null until setItemRejectId is called.
		this.bmasterRepository = bmasterRepository;
		this.bcodeSetDetail = bcodeSetDetail;
		this.itemId = itemId;
		this.reasonText = reasonText;
	}

	// Properties

	// Entity Name
	public final static String ENTITY_NAME = "BitemReject";
	// Attributes
	// Primary Key
	public static final transient String ATTRIBUTE_itemRejectId = "itemRejectId";
	public static final String PRIMARY_KEY_COLUMN = "itemRejectId";

	/**
	 * This key is null on new objects. Until it is set, getPrimaryKeyValue returns 0 and keyEquals
	 * treats any two such objects as equal.
	 */
	private Long itemRejectId;

	public static final transient String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;
	public static final transient String ATTRIBUTE_bcodeSetDetail = "bcodeSetDetail";
	private BcodeSetDetail bcodeSetDetail;
	public static final transient String ATTRIBUTE_itemId = "itemId";
	private Long itemId;
	public static final transient String ATTRIBUTE_reasonText = "reasonText";
	private String reasonText;

	// End Attributes

	public Long getItemRejectId() {
		return itemRejectId;
	}

	public void setItemRejectId(Long itemRejectId) {
		this.itemRejectId = itemRejectId;
	}

	public String toString() {
		return new ToStringBuilder(this).append(
				"itemRejectId", getItemRejectId()).toString();
	}

	/**
	 * Returns false for null or any non-BitemReject. Otherwise only itemRejectId is compared, with
	 * two null ids counting as equal; itemId and reasonText are ignored.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BitemReject))
			return false;
		BitemReject castOther = (BitemReject) other;
		return new EqualsBuilder().append(this.getItemRejectId(),
				castOther.getItemRejectId()).isEquals();
	}

	public int hashCode() {
		// The hash uses the key alone, so it changes when setItemRejectId runs. Set the id before
		// adding the object to a hash-based collection.
		return new HashCodeBuilder().append(getItemRejectId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * A null key maps to 0 rather than throwing during unboxing.
	 */
	public long getPrimaryKeyValue() {
		long retVal = 0;
		if (getItemRejectId() != null) {
			retVal = getItemRejectId();
		}
		return retVal;
	}

	/**
	 * uuid is not declared in this class, so this returns the value inherited from the superclass
	 * chain, which nothing here sets.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	// Turns the camel-case key name into an upper-case, underscore-separated column name
	public String getSQLPrimaryKeyName() {
		// Tracing "itemRejectId" gives "ITEM_REJECT_ID": each uppercase letter after the first
		// adds an underscore before it, and every letter is uppercased.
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

	public BmasterRepository getBmasterRepository() {
		return bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

	public BcodeSetDetail getBcodeSetDetail() {
		return bcodeSetDetail;
	}

	public void setBcodeSetDetail(BcodeSetDetail bcodeSetDetail) {
		this.bcodeSetDetail = bcodeSetDetail;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getReasonText() {
		return reasonText;
	}

	public void setReasonText(String reasonText) {
		this.reasonText = reasonText;
	}
	

	// End Properties

}
