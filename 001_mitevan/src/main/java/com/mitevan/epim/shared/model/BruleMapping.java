package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * @generated
 */
public class BruleMapping extends BaseValueObject implements Serializable {

	/**
	 * @generated
	 */
	public static final String ENTITY_NAME = "BruleMapping";

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_ruleMappingId = "ruleMappingId";

	/**
	 * @generated
	 */
	public static final String PRIMARY_KEY_COLUMN = "ruleMappingId";

	/**
	 * @generated
	 */
	private Long ruleMappingId;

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
	public static final String ATTRIBUTE_objectType = "objectType";

	/**
	 * @generated
	 */
	private String objectType;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_objectId = "objectId";

	/**
	 * @generated
	 */
	private java.lang.Long objectId;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";

	/**
	 * @generated
	 */
	private java.lang.Long sequenceNum;

	/**
	 * @generated
	 */
	public static final String ATTRIBUTE_appliedInd = "appliedInd";

	/**
	 * @generated
	 */
	private java.lang.Long appliedInd;

	/**
	 * @generated
	 */
	public BruleMapping() {}

	/**
	 * @generated
	 */
	public BruleMapping(Brule brule, String objectType, java.lang.Long objectId, java.lang.Long sequenceNum, java.lang.Long appliedInd) {
		this.brule = brule;
		this.objectType = objectType;
		this.objectId = objectId;
		this.sequenceNum = sequenceNum;
		this.appliedInd = appliedInd;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getRuleMappingId() {
		return this.ruleMappingId;

	}

	/**
	 * @generated
	 */
	public void setRuleMappingId(java.lang.Long ruleMappingId) {
		this.ruleMappingId = ruleMappingId;
	}

	/**
	 * @generated
	 */
	public java.lang.String toString() {
        return new ToStringBuilder(this)
		.append("ruleMappingId", this.getRuleMappingId())
		.toString();

	}

	/**
	 * @generated
	 */
	public boolean keyEquals(java.lang.Object o) {
        if (!(o instanceof BruleMapping) ) {
        	return false;
        }
        BruleMapping castOther = (BruleMapping) o;
        return new EqualsBuilder()
		.append(this.getRuleMappingId(), castOther.getRuleMappingId())
		.isEquals();

	}

	/**
	 * @generated
	 */
	public int hashCode() {
        return new HashCodeBuilder()
		.append(this.getRuleMappingId())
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
		if (this.ruleMappingId != null) {
			return this.ruleMappingId.longValue();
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
	public Brule getBrule() {
		return brule;
	}

	/**
	 * @generated
	 */
	public void setBrule(Brule brule) {
		this.brule = brule;
	}

	/**
	 * @generated
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * @generated
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getObjectId() {
		return objectId;
	}

	/**
	 * @generated
	 */
	public void setObjectId(java.lang.Long objectId) {
		this.objectId = objectId;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getSequenceNum() {
		return sequenceNum;
	}

	/**
	 * @generated
	 */
	public void setSequenceNum(java.lang.Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	/**
	 * @generated
	 */
	public java.lang.Long getAppliedInd() {
		return appliedInd;
	}

	/**
	 * @generated
	 */
	public void setAppliedInd(java.lang.Long appliedInd) {
		this.appliedInd = appliedInd;
	}

}
