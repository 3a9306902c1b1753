/*
 * Domain value object that records, for a Bgroup, an object named by objName and identified by
 * objId, under its own Long key, hiddenObjectId. objName and objId are plain data here: keyEquals,
 * hashCode and toString all use hiddenObjectId alone. Two records naming the same object therefore
 * stay distinct unless their keys match. Key accessors in property and SQL form serve the
 * BaseValueObject contract.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BhiddenObject extends BaseValueObject implements java.io.Serializable {
	public static final String ENTITY_NAME = "BhiddenObject";

	public static final String ATTRIBUTE_hiddenObjectId = "hiddenObjectId";

	public static final String PRIMARY_KEY_COLUMN = "hiddenObjectId";
	private Long hiddenObjectId;

	public static final String ATTRIBUTE_bgroup = "bgroup";
	private Bgroup bgroup;

	public static final String ATTRIBUTE_objName = "objName";
	private String objName;

	public static final String ATTRIBUTE_objId = "objId";
	private Long objId;

	public BhiddenObject() {
		super();
	}

	/**
	 * Leaves hiddenObjectId unset; the key is assigned separately through setHiddenObjectId.
	 */
	public BhiddenObject(Bgroup bgroup, String objName, Long objId) {
		super();
		this.bgroup = bgroup;
		this.objName = objName;
		this.objId = objId;
	}

	/**
	 * Get the hiddenObjectId property value.
	 * 
	 * @return java.lang.Long
	 */
	public java.lang.Long getHiddenObjectId() {
		return hiddenObjectId;
	}

	/**
	 * Set the hiddenObjectId property value.
	 * 
	 * @param newValue
	 *            java.lang.Long
	 */
	public void setHiddenObjectId(java.lang.Long newValue) {
		this.hiddenObjectId = newValue;
	}

	/**
	 * Describes the domain object by its primary key.
	 */
	@Override
	public String toString() {
		return new org.apache.commons.lang.builder.ToStringBuilder(this).append("hiddenObjectId", getHiddenObjectId())
				.toString();
	}

	/**
	 * Compares the domain objects by primary key.
	 */
	public boolean keyEquals(Object obj) {
		// Subclass instances also pass this check, because instanceof is used rather than a class
		// comparison.
		if (!(obj instanceof BhiddenObject)) {
			return false;
		}
		BhiddenObject castOther = (BhiddenObject) obj;
		// Two null keys count as equal here.
		return new EqualsBuilder().append(this.getHiddenObjectId(), castOther.getHiddenObjectId()).isEquals();
	}

	/**
	 * Hash code based on the primary key.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getHiddenObjectId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// Reports 0 while hiddenObjectId is null.
		return this.hiddenObjectId != null ? this.hiddenObjectId.longValue() : 0;
	}

	@Override
	public String getUUIDValue() {
		return this.uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	@Override
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);

			if (index == 0) {
				retString = retString + c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					retString = retString + c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	public Bgroup getBgroup() {
		return bgroup;
	}

	public void setBgroup(Bgroup newValue) {
		this.bgroup = newValue;
	}

	public String getObjName() {
		return objName;
	}

	/**
	 * objName and objId have independent setters; nothing here ties them together or validates
	 * them.
	 */
	public void setObjName(String objName) {
		this.objName = objName;
	}

	public Long getObjId() {
		return objId;
	}

	public void setObjId(Long objId) {
		this.objId = objId;
	}
}
