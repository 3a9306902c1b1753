package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * @generated
 */
public class BroleUser extends BaseValueObject implements Serializable {

	/**
	 * @generated
	 */
	public static final String ENTITY_NAME = "BroleUser";

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_roleUserId = "roleUserId";

	/**
	 * @generated
	 */
	public static final String PRIMARY_KEY_COLUMN = "roleUserId";

	/**
	 * @generated
	 */
	private Long roleUserId;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_brole = "brole";

	/**
	 * @generated
	 */
	private Brole brole;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_buser = "buser";

	/**
	 * @generated
	 */
	private Buser buser;

	/**
	 * @generated
	 */
	public BroleUser() {}

	/**
	 * @generated
	 */
	public BroleUser(Brole brole, Buser buser) {
		this.brole = brole;
		this.buser = buser;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getRoleUserId() {
		return this.roleUserId;

	}

	/**
	 * @generated
	 */
	public void setRoleUserId(java.lang.Long roleUserId) {
		this.roleUserId = roleUserId;
	}

	/**
	 * @generated
	 */
	public java.lang.String toString() {
        return new ToStringBuilder(this)
		.append("roleUserId", this.getRoleUserId())
		.toString();

	}

	/**
	 * @generated
	 */
	public boolean keyEquals(java.lang.Object o) {
        if (!(o instanceof BroleUser) ) {
        	return false;
        }
        BroleUser castOther = (BroleUser) o;
        return new EqualsBuilder()
		.append(this.getRoleUserId(), castOther.getRoleUserId())
		.isEquals();

	}

	/**
	 * @generated
	 */
	public int hashCode() {
        return new HashCodeBuilder()
		.append(this.getRoleUserId())
		.toHashCode();
	}

	/**
	 * @generated
	 */
        public String getEntityName() {
            return ENTITY_NAME;
        }

	/**
	 * @generated
	 */
	public long getPrimaryKeyValue() {
		if (this.roleUserId != null) {
			return this.roleUserId.longValue();
		}
		return 0; 
	}
	
	public String getUUIDValue() {
	   return uuid;
	}

	/**
	 * @generated
	 */
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * @generated
	 */
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index=0; index<priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c =       new Character(chr);
			if (index == 0) {
				retString = retString + c.toString().toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				retString = retString +         c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				retString = retString + "_" +         c.toString().toUpperCase();
			}
		}
		return retString;
	}

	/**
	 * @generated
	 */
	public Brole getBrole() {
		return brole;
	}

	/**
	 * @generated
	 */
	public void setBrole(Brole brole) {
		this.brole = brole;
	}

	/**
	 * @generated
	 */
	public Buser getBuser() {
		return buser;
	}

	/**
	 * @generated
	 */
	public void setBuser(Buser buser) {
		this.buser = buser;
	}

}
