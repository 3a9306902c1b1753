/*
 * Holds one BpropertyValue record: a key, the Bproperty it belongs to, an objectType and objectId
 * pair, and the value as a String. Bproperty keeps a set of these, and this class holds the single
 * reference back. The identity and key methods follow the same pattern as the other entity classes
 * and read only propertyValueId.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * EntityBean : BpropertyValue<br>
 */
public class BpropertyValue extends BaseValueObject implements Serializable {

	public final static String ENTITY_NAME = "BpropertyValue";
	public final static String ATTRIBUTE_propertyValueId = "propertyValueId";
	public final static String PRIMARY_KEY_COLUMN = ATTRIBUTE_propertyValueId;
	private Long propertyValueId;
	public final static String ATTRIBUTE_bproperty = "bproperty";
	private Bproperty bproperty;
	public final static String ATTRIBUTE_objectType = "objectType";
	private String objectType;
	public final static String ATTRIBUTE_objectId = "objectId";
	private Long objectId;
	public final static String ATTRIBUTE_propertyValue = "propertyValue";
	private String propertyValue;

	public BpropertyValue() {
	}

	/**
	 * Sets just the objectType and objectId pair. bproperty, propertyValue and the key stay null.
	 */
	public BpropertyValue(String objectType, Long objectId) {
		this.objectType = objectType;
		this.objectId = objectId;
	}

	/**
	 * Sets every field except propertyValueId.
	 */
	public BpropertyValue(Bproperty bproperty, String objectType,
			Long objectId, String propertyValue) {
		this.bproperty = bproperty;
		this.objectType = objectType;
		this.objectId = objectId;
		this.propertyValue = propertyValue;
	}

	public Long getPropertyValueId() {
		return this.propertyValueId;
	}

	public void setPropertyValueId(Long propertyValueId) {
		this.propertyValueId = propertyValueId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("propertyValueId",
				getPropertyValueId()).toString();
	}

	/**
	 * Equality by key only. Two instances with null keys are equal, and any argument that is not a
	 * BpropertyValue gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BpropertyValue)) {
			return false;
		}
		BpropertyValue castOther = (BpropertyValue) other;
		return new EqualsBuilder().append(this.getPropertyValueId(),
				castOther.getPropertyValueId()).isEquals();
	}

	/**
	 * Hashes the key alone. Every unkeyed instance shares one hash, so many unsaved values in one
	 * hash set fall into the same bucket.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPropertyValueId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * Returns 0 while propertyValueId is null.
	 */
	public long getPrimaryKeyValue() {
		if (propertyValueId != null)
			return propertyValueId.longValue();
		else
			return 0;
	}

	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Turns propertyValueId into PROPERTY_VALUE_ID by the same letter-by-letter upper-casing and
	 * underscore insertion as the other entities.
	 */
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}
		return retString;
	}

	public Bproperty getBproperty() {
		return this.bproperty;
	}

	/**
	 * Sets only this side of the link. The Bproperty's bpropertyValues set is not touched here, so
	 * callers linking the two must add to that set themselves.
	 */
	public void setBproperty(Bproperty bproperty) {
		this.bproperty = bproperty;
	}

	public String getObjectType() {
		return this.objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public Long getObjectId() {
		return this.objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getPropertyValue() {
		return this.propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}

}
