/*
 * Holds one BpropertyTemplate record: a key, a BcodeSet reference, a property name, data type,
 * description, size, precision, scale, default value, and a set of BruleTemplateMapping objects.
 * Its fields largely match those of Bproperty, but it has no objectType, objectId, sequenceNum or
 * value and display collections. As in the other entities, keyEquals, hashCode and toString depend
 * only on propertyTemplateId. The primary-key methods report that key as a number, as the
 * attribute name and as an upper-case underscore column name.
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
 * EntityBean : BpropertyTemplate<br>
 */
public class BpropertyTemplate extends BaseValueObject implements Serializable {

	public final static String ENTITY_NAME = "BpropertyTemplate";
	public final static String ATTRIBUTE_propertyTemplateId = "propertyTemplateId";
	/**
	 * The key's attribute name doubles as the input from which getSQLPrimaryKeyName derives the
	 * column name.
	 */
	public final static String PRIMARY_KEY_COLUMN = ATTRIBUTE_propertyTemplateId;
	private Long propertyTemplateId;
	public final static String ATTRIBUTE_bcodeSet = "bcodeSet";
	private BcodeSet bcodeSet;
	public final static String ATTRIBUTE_propertyName = "propertyName";
	private String propertyName;
	public final static String ATTRIBUTE_dataType = "dataType";
	private String dataType;
	public final static String ATTRIBUTE_description = "description";
	private String description;
	public final static String ATTRIBUTE_propertySize = "propertySize";
	private Long propertySize;
	public final static String ATTRIBUTE_propertyPrecision = "propertyPrecision";
	private Long propertyPrecision;
	public final static String ATTRIBUTE_propertyScale = "propertyScale";
	private Long propertyScale;
	public final static String ATTRIBUTE_defaultValue = "defaultValue";
	private String defaultValue;
	public final static String ATTRIBUTE_bruleTemplateMappings = "bruleTemplateMappings";
	/**
	 * Empty by default, so a new template has a usable set. The full constructor and
	 * setBruleTemplateMappings overwrite it with the set they are passed, which may be null.
	 */
	private Set<BruleTemplateMapping> bruleTemplateMappings = new HashSet<>(
			0);

	public BpropertyTemplate() {
	}

	/**
	 * Sets only propertyName. The key stays null and the mapping set keeps its empty default.
	 */
	public BpropertyTemplate(String propertyName) {
		this.propertyName = propertyName;
	}

	/**
	 * Sets every field except propertyTemplateId, which stays null until setPropertyTemplateId is
	 * called.
	 */
	public BpropertyTemplate(BcodeSet bcodeSet, String propertyName,
			String dataType, String description, Long propertySize,
			Long propertyPrecision, Long propertyScale, String defaultValue,
			Set<BruleTemplateMapping> bruleTemplateMappings) {
		this.bcodeSet = bcodeSet;
		this.propertyName = propertyName;
		this.dataType = dataType;
		this.description = description;
		this.propertySize = propertySize;
		this.propertyPrecision = propertyPrecision;
		this.propertyScale = propertyScale;
		this.defaultValue = defaultValue;
		this.bruleTemplateMappings = bruleTemplateMappings;
	}

	public Long getPropertyTemplateId() {
		return this.propertyTemplateId;
	}

	public void setPropertyTemplateId(Long propertyTemplateId) {
		this.propertyTemplateId = propertyTemplateId;
	}

	public String toString() {
		return new ToStringBuilder(this).append("propertyTemplateId",
				getPropertyTemplateId()).toString();
	}

	/**
	 * Compares keys only, through EqualsBuilder. Null keys on both sides count as equal, and a
	 * null or foreign-typed argument gives false.
	 */
	public boolean keyEquals(Object other) {
		if (!(other instanceof BpropertyTemplate)) {
			return false;
		}
		BpropertyTemplate castOther = (BpropertyTemplate) other;
		return new EqualsBuilder().append(this.getPropertyTemplateId(),
				castOther.getPropertyTemplateId()).isEquals();
	}

	/**
	 * Both this and keyEquals read only the key, so instances that keyEquals treats as equal
	 * always hash alike.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPropertyTemplateId())
				.toHashCode();
	}

	public String getEntityName() {
		return ENTITY_NAME;
	}

	/**
	 * Maps a null key to 0.
	 */
	public long getPrimaryKeyValue() {
		if (propertyTemplateId != null)
			return propertyTemplateId.longValue();
		else
			return 0;
	}

	/**
	 * Returns the uuid field inherited from BaseValueObject, unchanged.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
	}

	/**
	 * Turns propertyTemplateId into PROPERTY_TEMPLATE_ID. The first character is upper-cased, each
	 * lower-case letter is upper-cased, and each later capital gets a leading underscore.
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

	public String getDataType() {
		return this.dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	/**
	 * Returns the stored set itself, so adding to it changes this template's mappings.
	 */
	public Set<BruleTemplateMapping> getBruleTemplateMappings() {
		return this.bruleTemplateMappings;
	}

	public void setBruleTemplateMappings(
			Set<BruleTemplateMapping> bruleTemplateMappings) {
		this.bruleTemplateMappings = bruleTemplateMappings;
	}

}
