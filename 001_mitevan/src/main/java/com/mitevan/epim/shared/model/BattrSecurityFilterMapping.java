/*
 * Links one attribute-security filter to one format attribute with a permission bitmask, as a
 * persistable value object. setBattrSecurityFilter only stores the reference and does not add this
 * mapping to the filter's battrSecurityFilterMappings set, so callers keep the two sides in step
 * themselves. Identity, hashing and toString use only attrSecurityFilterMapId, which stays null
 * until set and is reported as 0 by getPrimaryKeyValue.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BattrSecurityFilterMapping extends BaseValueObject implements Serializable {

	// CONSTANTS
	public static final String ENTITY_NAME = "BattrSecurityFilterMapping";
	public static final String ATTRIBUTE_attrSecurityFilterMapId = "attrSecurityFilterMapId";
	public static final String PRIMARY_KEY_COLUMN = "attrSecurityFilterMapId";

	// FIELDS
	private Long attrSecurityFilterMapId;

	public static final String ATTRIBUTE_battrSecurityFilter = "battrSecurityFilter";
	private BattrSecurityFilter battrSecurityFilter;

	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_permissionBitmask = "permissionBitmask";
	/**
	 * Stored as a Long exactly as given. This class neither reads, combines nor checks individual
	 * bits.
	 */
	private Long permissionBitmask;

	// Constructors

	/** default constructor */
	public BattrSecurityFilterMapping() {
	}

	/** minimal constructor */
	public BattrSecurityFilterMapping(BattrSecurityFilter battrSecurityFilter, BformatAttr bformatAttr, Long permissionBitmask) {
		// All three links are set here but the id is not, so a mapping built this way has primary
		// key value 0 until setAttrSecurityFilterMapId is called.
		this.battrSecurityFilter = battrSecurityFilter;
		this.bformatAttr = bformatAttr;
		this.permissionBitmask = permissionBitmask;
	}

	public Long getAttrSecurityFilterMapId() {
		return attrSecurityFilterMapId;
	}

	public void setAttrSecurityFilterMapId(Long attrSecurityFilterMapId) {
		this.attrSecurityFilterMapId = attrSecurityFilterMapId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append(ATTRIBUTE_attrSecurityFilterMapId, getAttrSecurityFilterMapId()).toString();
	}

	/**
	 * Only the ids are compared, so two mappings with the same filter, format attribute and
	 * bitmask are not equal when their ids differ. Two mappings whose ids are both null are equal.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BattrSecurityFilterMapping))
			return false;
		BattrSecurityFilterMapping castOther = (BattrSecurityFilterMapping) other;
		return new EqualsBuilder().append(this.getAttrSecurityFilterMapId(), castOther.getAttrSecurityFilterMapId()).isEquals();
	}

	/**
	 * The hash follows the id alone and changes once an id is assigned.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(getAttrSecurityFilterMapId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return this.ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		if (attrSecurityFilterMapId != null) {
			return attrSecurityFilterMapId.longValue();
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
	 * Applies the camelCase-to-column rule: upper-case letters after the first position gain a
	 * leading underscore and every letter is upper-cased. For example, attrSecurityFilterMapId
	 * becomes ATTR_SECURITY_FILTER_MAP_ID.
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

	public BattrSecurityFilter getBattrSecurityFilter() {
		return this.battrSecurityFilter;
	}

	public void setBattrSecurityFilter(BattrSecurityFilter battrSecurityFilter) {
		this.battrSecurityFilter = battrSecurityFilter;
	}

	public BformatAttr getBformatAttr() {
		return this.bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public Long getPermissionBitmask() {
		return this.permissionBitmask;
	}

	public void setPermissionBitmask(Long permissionBitmask) {
		this.permissionBitmask = permissionBitmask;
	}

}
