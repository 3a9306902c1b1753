package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * @generated
 */
public class BruleTemplateMapping extends BaseValueObject implements Serializable {

	/**
	 * @generated
	 */
	public static final String ENTITY_NAME = "BruleTemplateMapping";

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_ruleTemplateMappingId = "ruleTemplateMappingId";

	/**
	 * @generated
	 */
	public static final String PRIMARY_KEY_COLUMN = "ruleTemplateMappingId";

	/**
	 * @generated
	 */
	private Long ruleTemplateMappingId;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bpropertyTemplate = "bpropertyTemplate";

	/**
	 * @generated
	 */
	private BpropertyTemplate bpropertyTemplate;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_brule = "brule";

	/**
	 * @generated
	 */
	private Brule brule;

	/**
	 * @generated
	 */
	public BruleTemplateMapping() {}

	/**
	 * @generated
	 */
	public BruleTemplateMapping(BpropertyTemplate bpropertyTemplate, Brule brule) {
		this.bpropertyTemplate = bpropertyTemplate;
		this.brule = brule;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getRuleTemplateMappingId() {
		return this.ruleTemplateMappingId;

	}

	/**
	 * @generated
	 */
	public void setRuleTemplateMappingId(java.lang.Long ruleTemplateMappingId) {
		this.ruleTemplateMappingId = ruleTemplateMappingId;
	}

	/**
	 * @generated
	 */
	public java.lang.String toString() {
        return new ToStringBuilder(this)
		.append("ruleTemplateMappingId", this.getRuleTemplateMappingId())
		.toString();

	}

	/**
	 * @generated
	 */
	public boolean keyEquals(java.lang.Object o) {
        if (!(o instanceof BruleTemplateMapping) ) {
        	return false;
        }
        BruleTemplateMapping castOther = (BruleTemplateMapping) o;
        return new EqualsBuilder()
		.append(this.getRuleTemplateMappingId(), castOther.getRuleTemplateMappingId())
		.isEquals();

	}

	/**
	 * @generated
	 */
	public int hashCode() {
        return new HashCodeBuilder()
		.append(this.getRuleTemplateMappingId())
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
		if (this.ruleTemplateMappingId != null) {
			return this.ruleTemplateMappingId.longValue();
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
	public BpropertyTemplate getBpropertyTemplate() {
		return bpropertyTemplate;
	}

	/**
	 * @generated
	 */
	public void setBpropertyTemplate(BpropertyTemplate bpropertyTemplate) {
		this.bpropertyTemplate = bpropertyTemplate;
	}

	/**
	 * @generated
	 */
	public Brule getBrule() {
		return brule;
	}

	/**
	 * @generated
	 */
	public void setBrule(Brule brule) {
		this.brule = brule;
	}

}
