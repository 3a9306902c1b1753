/*
 * Holds one BprojectionSource record: a Long key, references to a BpltRmtTable and a Bview, and
 * the reclock and versionNum values, all kept in plain mutable fields with a getter and setter
 * each. Identity rests on the key alone: keyEquals, hashCode and toString read only
 * projectionSourceId. getPrimaryKeyValue, getPrimaryKeyName and getSQLPrimaryKeyName give that key
 * as a number, as an attribute name and as an upper-case underscore column name. The ATTRIBUTE_
 * constants spell each property name as a string so callers can refer to fields by name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * EntityBean : BprojectionSource<br>
 */
public class BprojectionSource extends BaseValueObject implements
		Serializable {

	public final static String ENTITY_NAME = "BprojectionSource";
	public final static String ATTRIBUTE_projectionSourceId = "projectionSourceId";
	/**
	 * The key's attribute name is also the source for the column name that getSQLPrimaryKeyName
	 * builds, so renaming the attribute renames the derived column.
	 */
	public final static String PRIMARY_KEY_COLUMN = ATTRIBUTE_projectionSourceId;
	private Long projectionSourceId;
	public final static String ATTRIBUTE_bpltRmtTable = "bpltRmtTable";
	private BpltRmtTable bpltRmtTable;
	public final static String ATTRIBUTE_bview = "bview";
	private Bview bview;
	public final static String ATTRIBUTE_reclock = "reclock";
	private Long reclock;
	public final static String ATTRIBUTE_versionNum = "versionNum";
	private Long versionNum;

	public BprojectionSource() {
	}

	/**
	 * Leaves projectionSourceId null, so the key-based methods treat the new object as unkeyed
	 * until setProjectionSourceId is called.
	 */
	public BprojectionSource(BpltRmtTable bpltRmtTable, Bview bview,
			Long reclock, Long versionNum) {
		this.bpltRmtTable = bpltRmtTable;
		this.bview = bview;
		this.reclock = reclock;
		this.versionNum = versionNum;
	}

	public Long getProjectionSourceId() {
		return this.projectionSourceId;
	}

	public void setProjectionSourceId(Long projectionSourceId) {
		this.projectionSourceId = projectionSourceId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("projectionSourceId",
				getProjectionSourceId()).toString();
	}

	/**
	 * Compares keys only, through EqualsBuilder. Two instances whose keys are both null count as
	 * equal, and a null or non-BprojectionSource argument gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BprojectionSource)) {
			return false;
		}
		BprojectionSource castOther = (BprojectionSource) other;
		return new EqualsBuilder().append(this.getProjectionSourceId(),
				castOther.getProjectionSourceId()).isEquals();
	}

	public int hashCode() {
		return new HashCodeBuilder().append(getProjectionSourceId())
				.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * A null key maps to 0, so callers of this method see 0 as "no key yet".
	 */
	public long getPrimaryKeyValue() {
		if (projectionSourceId != null)
			return projectionSourceId.longValue();
		else
			return 0;
	}

	/**
	 * Returns the uuid field inherited from BaseValueObject; nothing in this class sets it.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Walks the key name one character at a time. Each letter is upper-cased, and each capital
	 * after the first gets an underscore before it, so projectionSourceId becomes
	 * PROJECTION_SOURCE_ID. Characters that are neither lower- nor upper-case letters, such as
	 * digits, are dropped.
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

	public BpltRmtTable getBpltRmtTable() {
		return this.bpltRmtTable;
	}

	public void setBpltRmtTable(BpltRmtTable bpltRmtTable) {
		this.bpltRmtTable = bpltRmtTable;
	}

	public Bview getBview() {
		return this.bview;
	}

	public void setBview(Bview bview) {
		this.bview = bview;
	}

	public Long getReclock() {
		return this.reclock;
	}

	public void setReclock(Long reclock) {
		this.reclock = reclock;
	}

	public Long getVersionNum() {
		return this.versionNum;
	}

	public void setVersionNum(Long versionNum) {
		this.versionNum = versionNum;
	}

}
