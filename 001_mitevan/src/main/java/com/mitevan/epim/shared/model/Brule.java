package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * @generated
 */
public class Brule extends BaseValueObject implements Serializable {

	/**
	 * @generated
	 */
	public static final String ENTITY_NAME = "Brule";

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_ruleId = "ruleId";

	/**
	 * @generated
	 */
	public static final String PRIMARY_KEY_COLUMN = "ruleId";

	/**
	 * @generated
	 */
	private Long ruleId;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_name = "name";

	/**
	 * @generated
	 */
	private String name;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_operator = "operator";

	/**
	 * @generated
	 */
	private String operator;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_value1 = "value1";

	/**
	 * @generated
	 */
	private String value1;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_value2 = "value2";

	/**
	 * @generated
	 */
	private String value2;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_ruleTypeCode = "ruleTypeCode";

	/**
	 * @generated
	 */
	private String ruleTypeCode;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_andOrInd = "andOrInd";

	/**
	 * @generated
	 */
	private java.lang.Long andOrInd;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_validInd = "validInd";

	/**
	 * @generated
	 */
	private java.lang.Long validInd;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_updateValue = "updateValue";

	/**
	 * @generated
	 */
	private String updateValue;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_applyOnceInd = "applyOnceInd";

	/**
	 * @generated
	 */
	private java.lang.Long applyOnceInd;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_value1ObjectType = "value1ObjectType";

	/**
	 * @generated
	 */
	private String value1ObjectType;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_severityInd = "severityInd";

	/**
	 * @generated
	 */
	private java.lang.Long severityInd;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_value1ObjectId = "value1ObjectId";

	/**
	 * @generated
	 */
	private java.lang.Long value1ObjectId;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_value2ObjectType = "value2ObjectType";

	/**
	 * @generated
	 */
	private String value2ObjectType;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_value2ObjectId = "value2ObjectId";

	/**
	 * @generated
	 */
	private java.lang.Long value2ObjectId;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_mappingType = "mappingType";

	/**
	 * @generated
	 */
	private String mappingType;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bulkRuleText = "bulkRuleText";

	/**
	 * @generated
	 */
	private String bulkRuleText;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bulkRuleMsg = "bulkRuleMsg";

	/**
	 * @generated
	 */
	private String bulkRuleMsg;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_validationLevelInd = "validationLevelInd";

	/**
	 * @generated
	 */
	private java.lang.Long validationLevelInd;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_operationBitmask = "operationBitmask";

	/**
	 * @generated
	 */
	private java.lang.Long operationBitmask;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bruleTemplateMappings = "bruleTemplateMappings";

	/**
	 * @generated
	 */
	private Set<BruleTemplateMapping> bruleTemplateMappings = new HashSet<BruleTemplateMapping>(0);

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bconditions = "bconditions";

	/**
	 * @generated
	 */
	private Set<Bcondition> bconditions = new HashSet<Bcondition>(0);

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bruleMappings = "bruleMappings";

	/**
	 * @generated
	 */
	private Set<BruleMapping> bruleMappings = new HashSet<BruleMapping>(0);

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_bvalidationHistories = "bvalidationHistories";

	/**
	 * @generated
	 */
	private Set<BvalidationHistory> bvalidationHistories = new HashSet<BvalidationHistory>(0);

    /**
     * @generated
     */
    public static final String ATTRIBUTE_bproperties = "bproperties";

	/**
	 * @generated
	 */
	public Brule() {}

	/**
	 * @generated
	 */
	public Brule(String name, String operator, String value1, String value2, String ruleTypeCode, java.lang.Long andOrInd, java.lang.Long validInd, String updateValue, java.lang.Long applyOnceInd, String value1ObjectType, java.lang.Long severityInd, java.lang.Long value1ObjectId, String value2ObjectType, java.lang.Long value2ObjectId, String mappingType, String bulkRuleText, String bulkRuleMsg, java.lang.Long validationLevelInd, java.lang.Long operationBitmask, Set<BruleTemplateMapping> bruleTemplateMappings, Set<Bcondition> bconditions, Set<BruleMapping> bruleMappings, Set<BvalidationHistory> bvalidationHistories) {
		this.name = name;
		this.operator = operator;
		this.value1 = value1;
		this.value2 = value2;
		this.ruleTypeCode = ruleTypeCode;
		this.andOrInd = andOrInd;
		this.validInd = validInd;
		this.updateValue = updateValue;
		this.applyOnceInd = applyOnceInd;
		this.value1ObjectType = value1ObjectType;
		this.severityInd = severityInd;
		this.value1ObjectId = value1ObjectId;
		this.value2ObjectType = value2ObjectType;
		this.value2ObjectId = value2ObjectId;
		this.mappingType = mappingType;
		this.bulkRuleText = bulkRuleText;
		this.bulkRuleMsg = bulkRuleMsg;
		this.validationLevelInd = validationLevelInd;
		this.operationBitmask = operationBitmask;
		this.bruleTemplateMappings = bruleTemplateMappings;
		this.bconditions = bconditions;
		this.bruleMappings = bruleMappings;
		this.bvalidationHistories = bvalidationHistories;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getRuleId() {
		return this.ruleId;

	}

	/**
	 * @generated
	 */
	public void setRuleId(java.lang.Long ruleId) {
		this.ruleId = ruleId;
	}

	/**
	 * @generated
	 */
	public java.lang.String toString() {
        return new ToStringBuilder(this)
		.append("ruleId", this.getRuleId())
		.toString();

	}

	/**
	 * @generated
	 */
	public boolean keyEquals(java.lang.Object o) {
        if (!(o instanceof Brule) ) {
        	return false;
        }
        Brule castOther = (Brule) o;
        return new EqualsBuilder()
		.append(this.getRuleId(), castOther.getRuleId())
		.isEquals();

	}

	/**
	 * @generated
	 */
	public int hashCode() {
        return new HashCodeBuilder()
		.append(this.getRuleId())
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
		if (this.ruleId != null) {
			return this.ruleId.longValue();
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
	public String getName() {
		return name;
	}

	/**
	 * @generated
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @generated
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * @generated
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	/**
	 * @generated
	 */
	public String getValue1() {
		return value1;
	}

	/**
	 * @generated
	 */
	public void setValue1(String value1) {
		this.value1 = value1;
	}

	/**
	 * @generated
	 */
	public String getValue2() {
		return value2;
	}

	/**
	 * @generated
	 */
	public void setValue2(String value2) {
		this.value2 = value2;
	}

	/**
	 * @generated
	 */
	public String getRuleTypeCode() {
		return ruleTypeCode;
	}

	/**
	 * @generated
	 */
	public void setRuleTypeCode(String ruleTypeCode) {
		this.ruleTypeCode = ruleTypeCode;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getAndOrInd() {
		return andOrInd;
	}

	/**
	 * @generated
	 */
	public void setAndOrInd(java.lang.Long andOrInd) {
		this.andOrInd = andOrInd;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getValidInd() {
		return validInd;
	}

	/**
	 * @generated
	 */
	public void setValidInd(java.lang.Long validInd) {
		this.validInd = validInd;
	}

	/**
	 * @generated
	 */
	public String getUpdateValue() {
		return updateValue;
	}

	/**
	 * @generated
	 */
	public void setUpdateValue(String updateValue) {
		this.updateValue = updateValue;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getApplyOnceInd() {
		return applyOnceInd;
	}

	/**
	 * @generated
	 */
	public void setApplyOnceInd(java.lang.Long applyOnceInd) {
		this.applyOnceInd = applyOnceInd;
	}

	/**
	 * @generated
	 */
	public String getValue1ObjectType() {
		return value1ObjectType;
	}

	/**
	 * @generated
	 */
	public void setValue1ObjectType(String value1ObjectType) {
		this.value1ObjectType = value1ObjectType;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getSeverityInd() {
		return severityInd;
	}

	/**
	 * @generated
	 */
	public void setSeverityInd(java.lang.Long severityInd) {
		this.severityInd = severityInd;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getValue1ObjectId() {
		return value1ObjectId;
	}

	/**
	 * @generated
	 */
	public void setValue1ObjectId(java.lang.Long value1ObjectId) {
		this.value1ObjectId = value1ObjectId;
	}

	/**
	 * @generated
	 */
	public String getValue2ObjectType() {
		return value2ObjectType;
	}

	/**
	 * @generated
	 */
	public void setValue2ObjectType(String value2ObjectType) {
		this.value2ObjectType = value2ObjectType;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getValue2ObjectId() {
		return value2ObjectId;
	}

	/**
	 * @generated
	 */
	public void setValue2ObjectId(java.lang.Long value2ObjectId) {
		this.value2ObjectId = value2ObjectId;
	}

	/**
	 * @generated
	 */
	public String getMappingType() {
		return mappingType;
	}

	/**
	 * @generated
	 */
	public void setMappingType(String mappingType) {
		this.mappingType = mappingType;
	}

	/**
	 * @generated
	 */
	public String getBulkRuleText() {
		return bulkRuleText;
	}

	/**
	 * @generated
	 */
	public void setBulkRuleText(String bulkRuleText) {
		this.bulkRuleText = bulkRuleText;
	}

	/**
	 * @generated
	 */
	public String getBulkRuleMsg() {
		return bulkRuleMsg;
	}

	/**
	 * @generated
	 */
	public void setBulkRuleMsg(String bulkRuleMsg) {
		this.bulkRuleMsg = bulkRuleMsg;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getValidationLevelInd() {
		return validationLevelInd;
	}

	/**
	 * @generated
	 */
	public void setValidationLevelInd(java.lang.Long validationLevelInd) {
		this.validationLevelInd = validationLevelInd;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getOperationBitmask() {
		return operationBitmask;
	}

	/**
	 * @generated
	 */
	public void setOperationBitmask(java.lang.Long operationBitmask) {
		this.operationBitmask = operationBitmask;
	}

	/**
	 * @generated
	 */
	public Set<BruleTemplateMapping> getBruleTemplateMappings() {
		return bruleTemplateMappings;
	}

	/**
	 * @generated
	 */
	public void setBruleTemplateMappings(Set<BruleTemplateMapping> bruleTemplateMappings) {
		this.bruleTemplateMappings = bruleTemplateMappings;
	}

	/**
	 * @generated
	 */
	public Set<Bcondition> getBconditions() {
		return bconditions;
	}

	/**
	 * @generated
	 */
	public void setBconditions(Set<Bcondition> bconditions) {
		this.bconditions = bconditions;
	}

	/**
	 * @generated
	 */
	public Set<BruleMapping> getBruleMappings() {
		return bruleMappings;
	}

	/**
	 * @generated
	 */
	public void setBruleMappings(Set<BruleMapping> bruleMappings) {
		this.bruleMappings = bruleMappings;
	}

	/**
	 * @generated
	 */
	public Set<BvalidationHistory> getBvalidationHistories() {
		return bvalidationHistories;
	}

	/**
	 * @generated
	 */
	public void setBvalidationHistories(Set<BvalidationHistory> bvalidationHistories) {
		this.bvalidationHistories = bvalidationHistories;
	}

    public String getName(String languageExt)
    {
        String retValue = getNameByLanguage(languageExt);
        if (retValue == null) 
        {
        	retValue = name;
        }

        return retValue;
    }

    /**
     *  @generated
     */
    public Set<Bproperty> bproperties;

    /**
     * @generated
     */
    public Set<Bproperty> getBproperties() {
        return bproperties;
    }

    /**
     * @generated
     */
    public void setBproperties(Set<Bproperty> bproperties) {
        this.bproperties = bproperties;
    }


}
