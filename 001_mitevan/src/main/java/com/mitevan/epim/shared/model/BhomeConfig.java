/*
 * Domain value object holding one home layout for a Bgroup and a Buser. It stores a Long width, a
 * free-form param1, a uiVersion string and a set of BhomeWidget entries, with identity resting on
 * homeConfigId alone for toString, keyEquals and hashCode. The widget set starts empty and is
 * handed out and replaced by reference. BhomeWidget keeps its own back-reference to a BhomeConfig,
 * and nothing in this class keeps the two sides in step, so callers attaching a widget must set
 * both.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BhomeConfig extends BaseValueObject implements java.io.Serializable {
	public static final String ENTITY_NAME = "BhomeConfig";

	public static final String ATTRIBUTE_homeConfigId = "homeConfigId";

	public static final String PRIMARY_KEY_COLUMN = "homeConfigId";
	private Long homeConfigId;

	public static final String ATTRIBUTE_bgroup = "bgroup";
	private Bgroup bgroup;

	public static final String ATTRIBUTE_buser = "buser";
	private Buser buser;

	public static final String ATTRIBUTE_width = "width";
	private Long width;

	public static final String ATTRIBUTE_param1 = "param1";
	private String param1;

	public static final String ATTRIBUTE_uiVersion = "uiVersion";
	private String uiVersion;

	public static final String ATTRIBUTE_bhomeWidgets = "bhomeWidgets";
	/**
	 * Starts as an empty set, so a config built with the no-argument constructor can be iterated
	 * without a null check.
	 */
	private Set<BhomeWidget> bhomeWidgets = new HashSet<>(0);

	public BhomeConfig() {
		super();
	}

	/**
	 * Assigns the given widget set reference directly: passing null replaces the empty default
	 * with null, and later changes to the caller's set show up here. The parameter order puts
	 * bhomeWidgets before uiVersion.
	 */
	public BhomeConfig(Bgroup bgroup, Buser buser, Long width, String param1,
			Set<BhomeWidget> bhomeWidgets, String uiVersion) {
		super();
		this.bgroup = bgroup;
		this.buser = buser;
		this.width = width;
		this.param1 = param1;
		this.bhomeWidgets = bhomeWidgets;
		this.uiVersion = uiVersion;
	}

	/**
	 * Get the homeConfigId property value.
	 * 
	 * @return java.lang.Long
	 */
	public java.lang.Long getHomeConfigId() {
		return homeConfigId;
	}

	/**
	 * Set the homeConfigId property value.
	 * 
	 * @param newValue
	 *            java.lang.Long
	 */
	public void setHomeConfigId(java.lang.Long newValue) {
		this.homeConfigId = newValue;
	}

	/**
	 * Describes the domain object by its primary key.
	 */
	@Override
	public String toString() {
		return new org.apache.commons.lang.builder.ToStringBuilder(this).append("homeConfigId", getHomeConfigId())
				.toString();
	}

	/**
	 * Compares the domain objects by primary key.
	 */
	public boolean keyEquals(Object obj) {
		// Returns false for null and for any argument that is not a BhomeConfig.
		if (!(obj instanceof BhomeConfig)) {
			return false;
		}
		BhomeConfig castOther = (BhomeConfig) obj;
		// Compares keys only, so two configs with different widgets but the same homeConfigId are
		// key-equal.
		return new EqualsBuilder().append(this.getHomeConfigId(), castOther.getHomeConfigId()).isEquals();
	}

	/**
	 * Hash code based on the primary key.
	 */
	@Override
	public int hashCode() {
		// Adding or removing widgets does not change this hash, since only the key feeds it.
		return new HashCodeBuilder().append(getHomeConfigId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// 0 stands for a missing key.
		return this.homeConfigId != null ? this.homeConfigId.longValue() : 0;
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
		// "homeConfigId" becomes "HOME_CONFIG_ID": every letter is upper-cased and an underscore
		// goes before C and before I.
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

	public Buser getBuser() {
		return buser;
	}

	public void setBuser(Buser newValue) {
		this.buser = newValue;
	}

	public Long getWidth() {
		return width;
	}

	public void setWidth(Long newValue) {
		this.width = newValue;
	}

	public String getParam1() {
		return this.param1;
	}

	public void setParam1(String newValue) {
		this.param1 = newValue;
	}

	/**
	 * Returns the stored set itself, so changes made through it alter this config's widgets.
	 */
	public Set<BhomeWidget> getBhomeWidgets() {
		return bhomeWidgets;
	}

	public void setBhomeWidgets(Set<BhomeWidget> bhomeWidgets) {
		this.bhomeWidgets = bhomeWidgets;
	}

	public String getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(String uiVersion) {
		this.uiVersion = uiVersion;
	}
}
