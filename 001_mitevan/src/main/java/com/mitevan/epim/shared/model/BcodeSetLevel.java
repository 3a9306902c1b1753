/*
 * Holds one serializable level definition of a code set: references to its BcodeSet and a
 * BformatAttr, plus a character count, filler value, level number and level name. It overrides the
 * base-class entity and key hooks, keyed on codeSetLevelId, and derives the SQL key column from
 * that camel-case name. Identity through keyEquals, hashCode and toString depends on the key
 * alone, so unsaved levels with null keys compare as equal.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcodeSetLevel extends BaseValueObject implements Serializable {


	public BcodeSetLevel() {
	}

	/**
	 * Sets both references and all four values but not codeSetLevelId, which stays null, so
	 * getPrimaryKeyValue gives 0 until setCodeSetLevelId is called.
	 */
	public BcodeSetLevel(BcodeSet bcodeSet, BformatAttr bformatAttr, Long charPerLevel, String fillerValue, Long levelNum,
			String levelName) {
		this.bcodeSet = bcodeSet;
		this.bformatAttr = bformatAttr;
		this.charPerLevel = charPerLevel;
		this.fillerValue = fillerValue;
		this.levelNum = levelNum;
		this.levelName = levelName;
	}

	/** SEQUENCE CODE CODE_SET_LEVEL_ID **/
	public static final String PRIMARY_KEY_COLUMN = "codeSetLevelId";
	public static final String ATTRIBUTE_codeSetLevelId = "codeSetLevelId";
	private Long codeSetLevelId;
    public Long getCodeSetLevelId() {
        return codeSetLevelId;
    }
    public void setCodeSetLevelId(Long codeSetLevelId) {
        this.codeSetLevelId = codeSetLevelId;
    }

	public static final String ATTRIBUTE_bcodeSet = "bcodeSet";
	private BcodeSet bcodeSet;
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private BformatAttr bformatAttr;
	/** MANDATORY PROPERTY CHAR_PER_LEVEL NUMBER */
	public static final String ATTRIBUTE_charPerLevel = "charPerLevel";
	private Long charPerLevel;
	/** OPTIONAL PROPERTY FILLER_VALUE VARCHAR2 */
	public static final String ATTRIBUTE_fillerValue = "fillerValue";
	private String fillerValue;
	/** MANDATORY PROPERTY LEVEL_NUM NUMBER */
	public static final String ATTRIBUTE_levelNum = "levelNum";
	private Long levelNum;
	/** MANDATORY PROPERTY LEVEL_NAME VARCHAR2 */
	public static final String ATTRIBUTE_levelName = "levelName";
	private String levelName;

	public static final String ENTITY_NAME = "BcodeSetLevel";


	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {
		// A null key yields 0; otherwise the Long is unboxed.
		return codeSetLevelId != null ? codeSetLevelId : 0;
	}

	@Override
	public String getUUIDValue() {
		// Returns the uuid field inherited from the base class, since this class declares no uuid
		// field of its own.
		return uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Converts the camel-case primary key name into its upper-case, underscore-separated SQL column name.
	 */
	@Override
	public String getSQLPrimaryKeyName() {
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				retString += (c.toString().toUpperCase());
			} else if (Character.isUpperCase(chr)) {
				retString += "_" + c.toString().toUpperCase();
			}
		}
		return retString;
	}

	public BcodeSet getBcodeSet() {
		return this.bcodeSet;
	}

	public void setBcodeSet(BcodeSet bcodeSet) {
		this.bcodeSet = bcodeSet;
	}

	public BformatAttr getBformatAttr() {
		return this.bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	public Long getCharPerLevel() {
		return this.charPerLevel;
	}

	public void setCharPerLevel(Long charPerLevel) {
		this.charPerLevel = charPerLevel;
	}

	public String getFillerValue() {
		return this.fillerValue;
	}

	public void setFillerValue(String fillerValue) {
		this.fillerValue = fillerValue;
	}

	public Long getLevelNum() {
		return this.levelNum;
	}

	public void setLevelNum(Long levelNum) {
		this.levelNum = levelNum;
	}

	public String getLevelName() {
		return this.levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	@Override
	public String toString() {
		// Prints the key only, in the form BcodeSetLevel@hash[codeSetLevelId=4].
		return new ToStringBuilder(this).append("codeSetLevelId", getCodeSetLevelId()).toString();
	}

	public boolean keyEquals(Object other) {
		if (!(other instanceof BcodeSetLevel))
			return false;
		BcodeSetLevel castOther = (BcodeSetLevel) other;

		// Compares codeSetLevelId only, so two levels with different level numbers but the same
		// key are key-equal, as are two levels with null keys.
		return new EqualsBuilder().append(this.getCodeSetLevelId(), castOther.getCodeSetLevelId()).isEquals();
	}

	@Override
	public int hashCode() {
		// With HashCodeBuilder's defaults a key of 4 gives 17*37+4 = 633, and a null key gives
		// 629.
		return new HashCodeBuilder().append(getCodeSetLevelId()).toHashCode();
	}

}
