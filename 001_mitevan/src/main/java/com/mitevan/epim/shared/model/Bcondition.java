/*
 * Stores one condition that belongs to a Brule. It holds an operator, a subject given by
 * objectType and objectId, and two operands. Each operand is held both as a raw value string and
 * as an object type and id pair, alongside validInd. The class only stores these fields and does
 * not evaluate anything. Identity rests on conditionId alone, which keyEquals, hashCode, toString
 * and getPrimaryKeyValue read, and getSQLPrimaryKeyName turns its name into an upper-case column
 * name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bcondition extends BaseValueObject implements Serializable {

		public final static String ENTITY_NAME = "Bcondition";
	     
	    public final static String ATTRIBUTE_conditionId = "conditionId";
	    public final static String PRIMARY_KEY_COLUMN = "conditionId";
	    private Long conditionId;
	    public final static String ATTRIBUTE_brule = "brule";
	    /**
	     * This is the owning rule. The setter changes only this reference and touches nothing on
	     * the Brule side.
	     */
	    private Brule brule;
	    public final static String ATTRIBUTE_objectType = "objectType";
	    private String objectType;
	    public final static String ATTRIBUTE_operator = "operator";
	    private String operator;
	    public final static String ATTRIBUTE_objectId = "objectId";
	    private Long objectId;
	    public final static String ATTRIBUTE_value1 = "value1";
	    /**
	     * value1 and value2 each sit beside a parallel ObjectType and ObjectId pair. Nothing in
	     * this class ties a string to its pair or checks which of them is filled.
	     */
	    private String value1;
	    public final static String ATTRIBUTE_value2 = "value2";
	    private String value2;
	    public final static String ATTRIBUTE_value1ObjectType = "value1ObjectType";
	    private String value1ObjectType;
	    public final static String ATTRIBUTE_validInd = "validInd";
	    /**
	     * validInd is stored as given; nothing in this class reads or checks it.
	     */
	    private Long validInd;
	    public final static String ATTRIBUTE_value1ObjectId = "value1ObjectId";
	    private Long value1ObjectId;
	    public final static String ATTRIBUTE_value2ObjectType = "value2ObjectType";
	    private String value2ObjectType;
	    public final static String ATTRIBUTE_value2ObjectId = "value2ObjectId";
	    private Long value2ObjectId;

	    public Bcondition() {
	    }

	    /**
	     * Only operator is set here. The rule, subject, operands and key all stay null.
	     */
	    public Bcondition(String operator) {
	        this.operator = operator;
	    }

	    /**
	     * Several String and Long parameters sit side by side, so the compiler cannot catch
	     * swapped arguments. Callers must keep this exact order; for instance validInd comes
	     * between value1ObjectType and value1ObjectId, not after value2ObjectId. The key is left
	     * null.
	     */
	    public Bcondition(Brule brule, String objectType, String operator, Long objectId, String value1, String value2, String value1ObjectType, Long validInd, Long value1ObjectId, String value2ObjectType, Long value2ObjectId) {
	        this.brule = brule;
	        this.objectType = objectType;
	        this.operator = operator;
	        this.objectId = objectId;
	        this.value1 = value1;
	        this.value2 = value2;
	        this.value1ObjectType = value1ObjectType;
	        this.validInd = validInd;
	        this.value1ObjectId = value1ObjectId;
	        this.value2ObjectType = value2ObjectType;
	        this.value2ObjectId = value2ObjectId;
	    }

	    public Long getConditionId() {
	        return this.conditionId;
	    }

	    public void setConditionId(Long conditionId) {
	        this.conditionId = conditionId;
	    }

	    public Brule getBrule() {
	        return this.brule;
	    }

	    public void setBrule(Brule brule) {
	        this.brule = brule;
	    }

	    public String getObjectType() {
	        return this.objectType;
	    }

	    public void setObjectType(String objectType) {
	        this.objectType = objectType;
	    }

	    public String getOperator() {
	        return this.operator;
	    }

	    public void setOperator(String operator) {
	        this.operator = operator;
	    }

	    public Long getObjectId() {
	        return this.objectId;
	    }

	    public void setObjectId(Long objectId) {
	        this.objectId = objectId;
	    }

	    public String getValue1() {
	        return this.value1;
	    }

	    public void setValue1(String value1) {
	        this.value1 = value1;
	    }

	    public String getValue2() {
	        return this.value2;
	    }

	    public void setValue2(String value2) {
	        this.value2 = value2;
	    }

	    public String getValue1ObjectType() {
	        return this.value1ObjectType;
	    }

	    public void setValue1ObjectType(String value1ObjectType) {
	        this.value1ObjectType = value1ObjectType;
	    }

	    public Long getValidInd() {
	        return this.validInd;
	    }

	    public void setValidInd(Long validInd) {
	        this.validInd = validInd;
	    }

	    public Long getValue1ObjectId() {
	        return this.value1ObjectId;
	    }

	    public void setValue1ObjectId(Long value1ObjectId) {
	        this.value1ObjectId = value1ObjectId;
	    }

	    public String getValue2ObjectType() {
	        return this.value2ObjectType;
	    }

	    public void setValue2ObjectType(String value2ObjectType) {
	        this.value2ObjectType = value2ObjectType;
	    }

	    public Long getValue2ObjectId() {
	        return this.value2ObjectId;
	    }

	    public void setValue2ObjectId(Long value2ObjectId) {
	        this.value2ObjectId = value2ObjectId;
	    }

	    public String toString() {
	        return new ToStringBuilder(this).append("conditionId",getConditionId()).toString();
	    }

		/**
		 * Only conditionId is compared, not the operator or operands. Two conditions with null
		 * keys count as equal, and any non-Bcondition gives false.
		 */
		public boolean keyEquals(Object rhs) {
	        if(!(rhs instanceof Bcondition)) {
	            return false;
	        }
	        Bcondition castOther = (Bcondition)rhs;
	        return new EqualsBuilder().append(this.getConditionId(),castOther.getConditionId()).isEquals();
	    }

		/**
		 * The hash is built from conditionId alone to match keyEquals. Every condition with a null
		 * key shares one hash, and the hash changes once the key is set.
		 */
		public int hashCode() {
	        return new HashCodeBuilder().append(this.getConditionId()).toHashCode();
	    }

		public String getEntityName() {
			return ENTITY_NAME;
		}

		/**
		 * A null key maps to 0L; otherwise the Long is unboxed.
		 */
		public long getPrimaryKeyValue() {
			if(conditionId != null){
				return conditionId;
			}else{
				return 0L;
			}
		}

		/**
		 * Returns the inherited uuid field, since this class declares none.
		 */
		public String getUUIDValue() {		
			return uuid;
		}

		public String getPrimaryKeyName() {
			return PRIMARY_KEY_COLUMN;
		}

		/**
		 * Upper-cases each letter and places an underscore before every capital after index 0.
		 * Example: conditionId gives CONDITION_ID.
		 */
		public String getSQLPrimaryKeyName() {
			String retString = "";
			String priKeyCol = PRIMARY_KEY_COLUMN;
			char chr;
			
			for(int index = 0;index < priKeyCol.length();index++){
				chr = priKeyCol.charAt(index);
				Character c = new Character(chr);
			
				if(index == 0){
					retString = retString + c.toString().toUpperCase();
				}else if(Character.isLowerCase(chr)){
					retString = retString + c.toString().toUpperCase();
				}else if(Character.isUpperCase(chr)){
					retString = retString + "_" + c.toString().toUpperCase();
				}
			}
				
			return retString;
	    }
		

}
