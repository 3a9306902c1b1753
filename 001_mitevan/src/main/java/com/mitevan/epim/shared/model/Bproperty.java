/*
 * Holds one Bproperty record: its key, a BcodeSet reference, a name, an objectType and objectId
 * pair, a data type with size, precision and scale, a default value and a sequence number. It also
 * keeps three collections of related BpropertyValue, BlinkDisplayAttr and Brule objects. Each
 * BpropertyValue points back to a Bproperty through its own field. As in the sibling entities,
 * keyEquals, hashCode and toString read only propertyId, and the primary-key methods give it as a
 * number, an attribute name and a derived column name. The collection getters hand out the stored
 * set itself, so changes made through them change this object.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * EntityBean : Bproperty<br>
 */
public class Bproperty extends BaseValueObject implements Serializable {

	public final static String ENTITY_NAME = "Bproperty";
	public final static String ATTRIBUTE_propertyId = "propertyId";
	public final static String PRIMARY_KEY_COLUMN = ATTRIBUTE_propertyId;
	private Long propertyId;
	public final static String ATTRIBUTE_bcodeSet = "bcodeSet";
	private BcodeSet bcodeSet;
	public final static String ATTRIBUTE_propertyName = "propertyName";
	private String propertyName;
	public final static String ATTRIBUTE_objectType = "objectType";
	private String objectType;
	public final static String ATTRIBUTE_objectId = "objectId";
	private Long objectId;
	public final static String ATTRIBUTE_dataType = "dataType";
	private String dataType;
	public final static String ATTRIBUTE_propertySize = "propertySize";
	private Long propertySize;
	public final static String ATTRIBUTE_propertyPrecision = "propertyPrecision";
	private Long propertyPrecision;
	public final static String ATTRIBUTE_propertyScale = "propertyScale";
	private Long propertyScale;
	public final static String ATTRIBUTE_defaultValue = "defaultValue";
	private String defaultValue;
	public final static String ATTRIBUTE_sequenceNum = "sequenceNum";
	private Long sequenceNum;
	public final static String ATTRIBUTE_bpropertyValues = "bpropertyValues";
	/**
	 * Starts as an empty set, so a default-constructed Bproperty can be iterated or added to at
	 * once. The full constructor and the setter replace it with whatever set they are given, null
	 * included.
	 */
	private Set<BpropertyValue> bpropertyValues = new HashSet<BpropertyValue>(0);
	public final static String ATTRIBUTE_blinkDisplayAttrs = "blinkDisplayAttrs";
	/**
	 * Has the same empty start as bpropertyValues, and the constructor and setter replace it in
	 * the same way.
	 */
	private Set<BlinkDisplayAttr> blinkDisplayAttrs = new HashSet<>(0);
	public final static String ATTRIBUTE_brules = "brules";
	/**
	 * Unlike the other two collections, this one is public and has no initial value. It stays null
	 * until setBrules runs or a caller assigns it directly, and the full constructor does not set
	 * it.
	 */
	public Set<Brule> brules;

	public Bproperty() {
	}

	/**
	 * Sets every field except propertyId and brules. The two sets passed in are stored as given,
	 * in place of the empty defaults.
	 */
	public Bproperty(BcodeSet bcodeSet, String propertyName, String objectType,
			Long objectId, String dataType, Long propertySize,
			Long propertyPrecision, Long propertyScale, String defaultValue,
			Long sequenceNum, Set<BpropertyValue> bpropertyValues,
			Set<BlinkDisplayAttr> blinkDisplayAttrs) {
		this.bcodeSet = bcodeSet;
		this.propertyName = propertyName;
		this.objectType = objectType;
		this.objectId = objectId;
		this.dataType = dataType;
		this.propertySize = propertySize;
		this.propertyPrecision = propertyPrecision;
		this.propertyScale = propertyScale;
		this.defaultValue = defaultValue;
		this.sequenceNum = sequenceNum;
		this.bpropertyValues = bpropertyValues;
		this.blinkDisplayAttrs = blinkDisplayAttrs;
	}

	public Long getPropertyId() {
		return this.propertyId;
	}

	public void setPropertyId(Long propertyId) {
		this.propertyId = propertyId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("propertyId", getPropertyId())
				.toString();
	}

	/**
	 * Equality by key only, through EqualsBuilder. Two unsaved instances with null keys compare
	 * equal, and any argument that is not a Bproperty gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof Bproperty)) {
			return false;
		}
		Bproperty castOther = (Bproperty) other;
		return new EqualsBuilder().append(this.getPropertyId(),
				castOther.getPropertyId()).isEquals();
	}

	/**
	 * Hashes the key alone, so it agrees with keyEquals. Every instance with a null key gets the
	 * same hash, 17 × 37 = 629 under HashCodeBuilder's default constants.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPropertyId()).toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * Returns 0 when the key is unset.
	 */
	public long getPrimaryKeyValue() {
		if (propertyId != null)
			return propertyId.longValue();
		else
			return 0;
	}

	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Upper-cases each letter and puts an underscore before every capital after the first, so
	 * propertyId becomes PROPERTY_ID. Non-letter characters are skipped.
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

	public BcodeSet getBcodeSet() {
		return this.bcodeSet;
	}

	public void setBcodeSet(BcodeSet bcodeSet) {
		this.bcodeSet = bcodeSet;
	}

	public String getPropertyName() {
		return this.propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getObjectType() {
		return this.objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public Long getObjectId() {
		return this.objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public String getDataType() {
		return this.dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Long getPropertySize() {
		return this.propertySize;
	}

	public void setPropertySize(Long propertySize) {
		this.propertySize = propertySize;
	}

	public Long getPropertyPrecision() {
		return this.propertyPrecision;
	}

	public void setPropertyPrecision(Long propertyPrecision) {
		this.propertyPrecision = propertyPrecision;
	}

	public Long getPropertyScale() {
		return this.propertyScale;
	}

	public void setPropertyScale(Long propertyScale) {
		this.propertyScale = propertyScale;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Long getSequenceNum() {
		return this.sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	/**
	 * Returns the live set, so adding or removing values here changes this property's own
	 * collection.
	 */
	public Set<BpropertyValue> getBpropertyValues() {
		return this.bpropertyValues;
	}

	public void setBpropertyValues(Set<BpropertyValue> bpropertyValues) {
		this.bpropertyValues = bpropertyValues;
	}

	public Set<BlinkDisplayAttr> getBlinkDisplayAttrs() {
		return this.blinkDisplayAttrs;
	}

	public void setBlinkDisplayAttrs(Set<BlinkDisplayAttr> blinkDisplayAttrs) {
		this.blinkDisplayAttrs = blinkDisplayAttrs;
	}

	public Set<Brule> getBrules() {
		return brules;
	}

	public void setBrules(Set<Brule> brules) {
		this.brules = brules;
	}

}
