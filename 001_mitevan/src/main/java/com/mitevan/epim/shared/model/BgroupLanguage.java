/*
 * Domain value object linking one Bgroup to one Blanguage, identified by a Long key,
 * groupLanguageId. toString, keyEquals and hashCode depend on that key only, never on the two
 * linked objects. getPrimaryKeyName and getSQLPrimaryKeyName give the key name in property form
 * and in upper-case underscore form for the BaseValueObject overrides.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BgroupLanguage extends BaseValueObject implements java.io.Serializable {
	public static final String ENTITY_NAME = "BgroupLanguage";

	public static final String ATTRIBUTE_groupLanguageId = "groupLanguageId";

	/**
	 * Same text as the attribute name; getSQLPrimaryKeyName derives the column spelling from it
	 * each time it is called.
	 */
	public static final String PRIMARY_KEY_COLUMN = "groupLanguageId";
	private Long groupLanguageId;

	public static final String ATTRIBUTE_blanguage = "blanguage";
	private Blanguage blanguage;

	public static final String ATTRIBUTE_bgroup = "bgroup";
	private Bgroup bgroup;

	public BgroupLanguage() {
		super();
	}

	/**
	 * Leaves groupLanguageId null, so getPrimaryKeyValue returns 0 until setGroupLanguageId is
	 * called.
	 */
	public BgroupLanguage(Blanguage blanguage, Bgroup bgroup) {
		super();
		this.blanguage = blanguage;
		this.bgroup = bgroup;
	}

	/**
	 * Get the groupLanguageId property value.
	 *
	 * @return java.lang.Long
	 */
	public java.lang.Long getGroupLanguageId() {
		return groupLanguageId;
	}

	/**
	 * Set the groupLanguageId property value.
	 *
	 * @param newValue
	 *            java.lang.Long
	 */
	public void setGroupLanguageId(java.lang.Long newValue) {
		this.groupLanguageId = newValue;
	}

	/**
	 * Describes the domain object by its primary key.
	 */
	@Override
	public String toString() {
		return new org.apache.commons.lang.builder.ToStringBuilder(this).append("groupLanguageId", getGroupLanguageId())
				.toString();
	}

	/**
	 * Compares the domain objects by primary key.
	 */
	public boolean keyEquals(Object obj) {
		// instanceof is false for null, so a null argument returns false instead of throwing.
		if (!(obj instanceof BgroupLanguage)) {
			return false;
		}
		BgroupLanguage castOther = (BgroupLanguage) obj;
		// EqualsBuilder treats two null ids as equal, so two instances with no id set are
		// key-equal.
		return new EqualsBuilder().append(this.getGroupLanguageId(), castOther.getGroupLanguageId()).isEquals();
	}

	/**
	 * Hash code based on the primary key.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getGroupLanguageId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// Unboxes the key and maps a null id to 0, so callers always get a primitive.
		return this.groupLanguageId != null ? this.groupLanguageId.longValue() : 0;
	}

	@Override
	public String getUUIDValue() {
		// uuid is inherited from BaseValueObject; this class never assigns it.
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
		// Upper-cases each character and puts an underscore before each capital after the first
		// position, so "groupLanguageId" becomes "GROUP_LANGUAGE_ID". After the first position,
		// characters that are neither lower nor upper case, such as digits, are dropped.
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

	public Blanguage getBlanguage() {
		return blanguage;
	}

	public void setBlanguage(Blanguage newValue) {
		this.blanguage = newValue;
	}

	public Bgroup getBgroup() {
		return bgroup;
	}

	public void setBgroup(Bgroup newValue) {
		this.bgroup = newValue;
	}
}
