/*
 * Domain value object tying a Buser to a Bgroup with a Long sequenceNum, keyed by groupUserId.
 * toString, keyEquals and hashCode depend on the key alone, so the group, the user and the
 * sequence number play no part in identity. The other overrides report the entity name, the key
 * value and the key's property and SQL spellings to BaseValueObject.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BgroupUser extends BaseValueObject implements java.io.Serializable {
	public static final String ENTITY_NAME = "BgroupUser";

	public static final String ATTRIBUTE_groupUserId = "groupUserId";

	public static final String PRIMARY_KEY_COLUMN = "groupUserId";
	private Long groupUserId;

	public static final String ATTRIBUTE_bgroup = "bgroup";
	private Bgroup bgroup;

	public static final String ATTRIBUTE_buser = "buser";
	private Buser buser;

	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
	private Long sequenceNum;

	public BgroupUser() {
		super();
	}

	/**
	 * sequenceNum is stored as given, including null; nothing here checks its range or whether it
	 * is unique within a group.
	 */
	public BgroupUser(Bgroup bgroup, Buser buser, Long sequenceNum) {
		super();
		this.bgroup = bgroup;
		this.buser = buser;
		this.sequenceNum = sequenceNum;
	}

	public Long getGroupUserId() {
		return groupUserId;
	}

	public void setGroupUserId(Long groupUserId) {
		this.groupUserId = groupUserId;
	}

	@Override
	public String toString() {
		return new org.apache.commons.lang.builder.ToStringBuilder(this).append("groupUserId", getGroupUserId())
				.toString();
	}

	/**
	 * Compares the domain objects by primary key.
	 */
	public boolean keyEquals(Object obj) {
		// A null argument, or one of a different type, yields false.
		if (!(obj instanceof BgroupUser)) {
			return false;
		}
		BgroupUser castOther = (BgroupUser) obj;

		// Two instances whose groupUserId is null compare key-equal.
		return new EqualsBuilder().append(this.getGroupUserId(), castOther.getGroupUserId()).isEquals();
	}

	/**
	 * Hash code based on the primary key.
	 */
	@Override
	public int hashCode() {
		// Built from the key only, so it agrees with keyEquals; every instance without an id gets
		// the same hash.
		return new HashCodeBuilder().append(getGroupUserId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// A null key comes back as 0.
		return this.groupUserId != null ? this.groupUserId.longValue() : 0;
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

		// Turns "groupUserId" into "GROUP_USER_ID": each letter is upper-cased, and each capital
		// after index 0 gets an underscore in front of it.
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

	public void setBgroup(Bgroup bgroup) {
		this.bgroup = bgroup;
	}

	public Buser getBuser() {
		return buser;
	}

	public void setBuser(Buser buser) {
		this.buser = buser;
	}

	public Long getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
}
