/*
 * Holds one attribute-security record as a persistable value object, linking a master repository,
 * a group, a user and a security filter, plus a reclock value. The id starts null and is set only
 * through setAttrSecurityId. Until then, getPrimaryKeyValue reports 0, and keyEquals, hashCode and
 * toString all see that null id. getSQLPrimaryKeyName works out the column name from
 * PRIMARY_KEY_COLUMN on every call rather than storing it.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BattrSecurity extends BaseValueObject implements Serializable {

	// CONSTANTS
	public static final String ENTITY_NAME = "BattrSecurity";
	/**
	 * Each ATTRIBUTE_ constant spells its field name exactly. PRIMARY_KEY_COLUMN holds the same
	 * camelCase key that getSQLPrimaryKeyName converts to a column name.
	 */
	public static final String ATTRIBUTE_attrSecurityId = "attrSecurityId";
	public static final String PRIMARY_KEY_COLUMN = "attrSecurityId";

	// FIELDS
	private Long attrSecurityId;

	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;

	public static final String ATTRIBUTE_bgroup = "bgroup";
	private Bgroup bgroup;

	public static final String ATTRIBUTE_buser = "buser";
	private Buser buser;

	public static final String ATTRIBUTE_battrSecurityFilter = "battrSecurityFilter";
	private BattrSecurityFilter battrSecurityFilter;

	public static final String ATTRIBUTE_reclock = "reclock";
	private Long reclock;

	// Constructors

	/** default constructor */
	public BattrSecurity() {
	}

	/** minimal constructor */
	public BattrSecurity(BmasterRepository bmasterRepository, Bgroup bgroup, Buser buser, BattrSecurityFilter battrSecurityFilter,
			Long reclock) {
		// The id is not a constructor argument and stays null here, so a newly built record has
		// primary key value 0 until setAttrSecurityId runs.
		this.bmasterRepository = bmasterRepository;
		this.bgroup = bgroup;
		this.buser = buser;
		this.battrSecurityFilter = battrSecurityFilter;
		this.reclock = reclock;
	}

	public Long getAttrSecurityId() {
		return attrSecurityId;
	}

	public void setAttrSecurityId(Long attrSecurityId) {
		this.attrSecurityId = attrSecurityId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append(ATTRIBUTE_attrSecurityId, getAttrSecurityId()).toString();
	}

	/**
	 * Only the ids are compared, so two records with different links but the same id match. Two
	 * records whose ids are both still null also match, because EqualsBuilder treats two nulls as
	 * equal.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BattrSecurity))
			return false;
		BattrSecurity castOther = (BattrSecurity) other;
		return new EqualsBuilder().append(this.getAttrSecurityId(), castOther.getAttrSecurityId()).isEquals();
	}

	/**
	 * The hash is built from the id alone, so it changes when setAttrSecurityId assigns or
	 * replaces the id.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getAttrSecurityId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		if (attrSecurityId != null) {
			return attrSecurityId.longValue();
		}
		return 0L;
	}

	@Override
	public String getUUIDValue() {
		return this.uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return this.PRIMARY_KEY_COLUMN;
	}

	/**
	 * The camelCase key is turned into an upper-case, underscore-separated name. The character at
	 * index 0 is upper-cased, each later lower-case letter is upper-cased, and each later
	 * upper-case letter gets an underscore before it. For example, attrSecurityId becomes
	 * ATTR_SECURITY_ID. Later characters that are neither lower nor upper case, such as digits,
	 * are dropped.
	 */
	@Override
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		Character c;
		for (int i = 0; i < priKeyCol.length(); i++) {
			chr = priKeyCol.charAt(i);
			c = new Character(chr);
			if (i == 0) {
				retString += c.toString().toUpperCase();
			} else {
				if (Character.isLowerCase(chr)) {
					retString += c.toString().toUpperCase();
				} else if (Character.isUpperCase(chr)) {
					retString += "_" + c.toString().toUpperCase();
				}
			}
		}
		return retString;
	}

	public BmasterRepository getBmasterRepository() {
		return this.bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

	public Bgroup getBgroup() {
		return this.bgroup;
	}

	public void setBgroup(Bgroup bgroup) {
		this.bgroup = bgroup;
	}

	public Buser getBuser() {
		return this.buser;
	}

	public void setBuser(Buser buser) {
		this.buser = buser;
	}

	public BattrSecurityFilter getBattrSecurityFilter() {
		return this.battrSecurityFilter;
	}

	public void setBattrSecurityFilter(BattrSecurityFilter battrSecurityFilter) {
		this.battrSecurityFilter = battrSecurityFilter;
	}

	public Long getReclock() {
		return this.reclock;
	}

	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

}
