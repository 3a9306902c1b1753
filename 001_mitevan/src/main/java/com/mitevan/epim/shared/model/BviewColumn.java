package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent value object for one column of a view. Hashing and key comparison use viewColumnId
 * alone.
 */
public class BviewColumn extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "BviewColumn";

	/**
	 * primary key application attribute
	 */
	public static final String ATTRIBUTE_viewColumnId = "viewColumnId";

	private Long viewColumnId;

	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";

	private BformatAttr bformatAttr;

	public static final String ATTRIBUTE_bview = "bview";

	/**
	 * Many-to-one link back to the owning view. Nothing in this class adds the column to that
	 * view's bviewColumns set, so the caller must keep both sides in step.
	 */
	private Bview bview;

	public static final String ATTRIBUTE_fqname = "fqname";

	private String fqname;

	public static final String ATTRIBUTE_name = "name";

	private String name;

	public static final String ATTRIBUTE_expressionString = "expressionString";

	private String expressionString;

	public static final String ATTRIBUTE_defaultValue = "defaultValue";

	private String defaultValue;

	public static final String ATTRIBUTE_alternatePkeyInd = "alternatePkeyInd";

	private Long alternatePkeyInd;

	public static final String PRIMARY_KEY_COLUMN = "viewColumnId";

	/**
	 * default constructor
	 */
	public BviewColumn() {
	}

	/**
	 * minimum constructor
	 */
	public BviewColumn(String fqname) {
		// Sets only fqname. The key, both links and all other fields stay null.
		this.fqname = fqname;
	}

	/**
	 * constructor with all one-to-one, many-to-one & required attributes
	 */
	public BviewColumn(BformatAttr bformatAttr, Bview bview, String fqname,
			String name, String expressionString, String defaultValue,
			Long alternatePkeyInd) {

		// viewColumnId is not set here; it can only come through setViewColumnId.
		this.bformatAttr = bformatAttr;
		this.bview = bview;
		this.fqname = fqname;
		this.name = name;
		this.expressionString = expressionString;
		this.defaultValue = defaultValue;
		this.alternatePkeyInd = alternatePkeyInd;
	}

	/**
	 * Return the value associated with the column: VIEW_COLUMN_ID
	 */
	public Long getViewColumnId() {
		return this.viewColumnId;
	}

	/**
	 * Set the value related to the column: VIEW_COLUMN_ID
	 * 
	 * @param viewColumnId
	 *            the VIEW_COLUMN_ID value 2b stored
	 */
	public void setViewColumnId(Long viewColumnId) {
		this.viewColumnId = viewColumnId;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("viewColumnId",
				getViewColumnId()).toString();
	}

	/**
	 * Compares by viewColumnId only. Two columns that both lack an id count as equal, and a
	 * non-BviewColumn or null gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BviewColumn)) {
			return false;
		}
		BviewColumn castOther = (BviewColumn) other;
		return new EqualsBuilder().append(this.getViewColumnId(),
				castOther.getViewColumnId()).isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes viewColumnId alone. Changing it while the object is in a hash-based set leaves
		// the object under its old hash.
		return new HashCodeBuilder().append(getViewColumnId()).toHashCode();
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public long getPrimaryKeyValue() {

		// A missing id is reported as 0, the same value as a real id of 0.
		if (viewColumnId != null)
			return viewColumnId.longValue();

		return 0;
	}

	@Override
	public String getUUIDValue() {
		return uuid;
	}

	@Override
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	@Override
	public String getSQLPrimaryKeyName() {
		String retString = "";

		String priKeyCol = PRIMARY_KEY_COLUMN;
		// Converts "viewColumnId" into "VIEW_COLUMN_ID": each upper-case letter after the first
		// gets an underscore, and every letter is upper-cased.
		for (int index = 0; index < priKeyCol.length(); index++) {
			char chr = priKeyCol.charAt(index);
			Character c = new Character(chr);
			if (index == 0) {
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

	/**
	 * Return the value associated with the column: BFORMAT_ATTR_ID
	 */
	public BformatAttr getBformatAttr() {
		return this.bformatAttr;
	}

	/**
	 * Set the value related to the column: BFORMAT_ATTR_ID
	 * 
	 * @param bformatAttr
	 *            the BFORMAT_ATTR_ID value 2b stored
	 */
	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	/**
	 * Return the value associated with the column: BVIEW_ID
	 */
	public Bview getBview() {
		return this.bview;
	}

	/**
	 * Set the value related to the column: BVIEW_ID
	 * 
	 * @param bview
	 *            the BVIEW_ID value 2b stored
	 */
	public void setBview(Bview bview) {
		this.bview = bview;
	}

	/**
	 * Return the value associated with the column: FQNAME
	 */
	public String getFqname() {
		return this.fqname;
	}

	/**
	 * Set the value related to the column: FQNAME
	 * 
	 * @param fqname
	 *            the FQNAME value 2b stored
	 */
	public void setFqname(String fqname) {
		this.fqname = fqname;
	}

	/**
	 * Return the value associated with the column: NAME
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Set the value related to the column: NAME
	 * 
	 * @param name
	 *            the NAME value 2b stored
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Return the value associated with the column: EXPRESSION_STRING
	 */
	public String getExpressionString() {
		return this.expressionString;
	}

	/**
	 * Set the value related to the column: EXPRESSION_STRING
	 * 
	 * @param expressionString
	 *            the EXPRESSION_STRING value 2b stored
	 */
	public void setExpressionString(String expressionString) {
		this.expressionString = expressionString;
	}

	/**
	 * Return the value associated with the column: DEFAULT_VALUE
	 */
	public String getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * Set the value related to the column: DEFAULT_VALUE
	 * 
	 * @param defaultValue
	 *            the DEFAULT_VALUE value 2b stored
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Return the value associated with the column: ALTERNATE_PKEY_IND
	 */
	public Long getAlternatePkeyInd() {
		return this.alternatePkeyInd;
	}

	/**
	 * Set the value related to the column: ALTERNATE_PKEY_IND
	 * 
	 * @param alternatePkeyInd
	 *            the ALTERNATE_PKEY_IND value 2b stored
	 */
	public void setAlternatePkeyInd(Long alternatePkeyInd) {
		this.alternatePkeyInd = alternatePkeyInd;
	}

	/**
	 * Falls back to the base name only when the lookup for languageExt returns null.
	 */
	public String getName(String languageExt) {
		String retValue = getNameByLanguage(languageExt);
		if (retValue == null) {
			retValue = name;
		}
		
		return retValue;
	}
}
