/*
 * Represents a permission with a name, description, value, reclock and a set of BrolePermission
 * links, keyed by a Long permissionId. keyEquals, hashCode and the primary-key accessors depend
 * only on the id, and getSQLPrimaryKeyName derives the column name from the attribute constant.
 * The language-aware getName and getDescription overloads look up a translation through inherited
 * methods and fall back to the plain fields.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bpermission extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "Bpermission";
	
	public static final String ATTRIBUTE_permissionId = "permissionId";
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_permissionId;
	private Long permissionId;
	
	public static final String ATTRIBUTE_name = "name";
	private String name;
	
	public static final String ATTRIBUTE_description = "description";
	private String description;
	
	public static final String ATTRIBUTE_value = "value";
	private String value;
	
	public static final String ATTRIBUTE_reclock = "reclock";
	private Long reclock;

	public static final String ATTRIBUTE_brolePermissions = "brolePermissions";
	/**
	 * Starts as an empty set so callers can add links without a null check; the five-argument
	 * constructor and the setter replace it with whatever set they are given, including null.
	 */
	private Set<BrolePermission> brolePermissions = new HashSet<BrolePermission>(0);

	public Bpermission() {
	}

	/**
	 * Leaves the id, value and reclock null and the link set empty.
	 */
	public Bpermission(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public Bpermission(String name, String description, String value, Long reclock, Set<BrolePermission> brolePermissions) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.reclock = reclock;
		this.brolePermissions = brolePermissions;
	}


	public Long getPermissionId() {
		return this.permissionId;
	}
	
	public void setPermissionId(Long permissionId) {
		this.permissionId = permissionId;
	}
	
	public String toString() {
		return new ToStringBuilder(this)
			.append("permissionId", getPermissionId())
			.toString();
		}
	
	
	/**
	 * Matches on permissionId only; two instances whose ids are both null count as key-equal.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof Bpermission) ) return false;
			Bpermission castOther = (Bpermission) other;
			return new EqualsBuilder().append(this.getPermissionId(),
			castOther.getPermissionId()).isEquals();
	}

	
	public int hashCode() {
		return new HashCodeBuilder().append(getPermissionId()).toHashCode();
	}
	
	public String getEntityName() {
		return ENTITY_NAME;
	}
	
	/**
	 * Yields 0 for an unset id, which is indistinguishable from a stored id of 0.
	 */
	public long getPrimaryKeyValue() {
		if(null != this.permissionId)
			return this.permissionId.longValue();
		return 0;
	}

	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return ATTRIBUTE_permissionId;
	}

	// Converts the camel-case key name into an upper-case, underscore-separated column name
	public String getSQLPrimaryKeyName() {
	     String retString = "";
	     String priKeyCol = ATTRIBUTE_permissionId;
	     for (int index=0; index < priKeyCol.length(); index++) {
	          char chr = priKeyCol.charAt(index);
	          Character c = new Character(chr);
	          if (index == 0)
	               retString = retString + c.toString().toUpperCase();
	          else if (Character.isLowerCase(chr))
	               retString = retString + c.toString().toUpperCase();
	          else if (Character.isUpperCase(chr))
	               retString = retString + "_" + c.toString().toUpperCase();
	     }
	     return retString;
	}
	
	
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public Long getReclock() {
		return this.reclock;
	}
	
	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}
	
	public Set<BrolePermission> getBrolePermissions() {
		return this.brolePermissions;
	}
	
	public void setBrolePermissions(Set<BrolePermission> brolePermissions) {
		this.brolePermissions = brolePermissions;
	}

	/**
	 * Uses the inherited translation for languageExt when it is non-null, otherwise the stored
	 * name; an empty translation is returned as is, since only null triggers the fallback.
	 */
	public String getName(String languageExt) {
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null)
			retValue = this.name;
		
		return retValue;
	}
	
	
	

	/**
	 * Same fallback as getName(String): the language-specific description wins unless the lookup
	 * returns null.
	 */
	public String getDescription(String languageExt) {
		String retValue = getDescriptionByLanguage(languageExt);
		if (retValue == null)
			retValue = this.description;
		
		return retValue;
	}
	
	
}
