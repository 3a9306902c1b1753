/*
 * Stores one entry tied to a BdynAssocAttrMap, holding a seqNum and a codeSetDetailCode string,
 * keyed by daamSequenceId. Every non-accessor method reads only that key. keyEquals, hashCode,
 * toString and getPrimaryKeyValue use its value, and getSQLPrimaryKeyName converts its name to an
 * upper-case, underscore-split column name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BdaamSequence extends BaseValueObject implements Serializable {

		public final static String ENTITY_NAME = "BdaamSequence";
	     
	    public final static String ATTRIBUTE_daamSequenceId = "daamSequenceId";
	    public final static String PRIMARY_KEY_COLUMN = "daamSequenceId";
	    private Long daamSequenceId;
	    public final static String ATTRIBUTE_bdynAssocAttrMap = "bdynAssocAttrMap";
	    /**
	     * This is the owning map. Setting it changes only this reference.
	     */
	    private BdynAssocAttrMap bdynAssocAttrMap;
	    public final static String ATTRIBUTE_seqNum = "seqNum";
	    private Long seqNum;
	    public final static String ATTRIBUTE_codeSetDetailCode = "codeSetDetailCode";
	    private String codeSetDetailCode;

	    public BdaamSequence() {
	    }

	    /**
	     * daamSequenceId stays null, so getPrimaryKeyValue returns 0 until setDaamSequenceId is
	     * called.
	     */
	    public BdaamSequence(BdynAssocAttrMap bdynAssocAttrMap, Long seqNum, String codeSetDetailCode) {
	        this.bdynAssocAttrMap = bdynAssocAttrMap;
	        this.seqNum = seqNum;
	        this.codeSetDetailCode = codeSetDetailCode;
	    }

	    public Long getDaamSequenceId() {
	        return this.daamSequenceId;
	    }

	    public void setDaamSequenceId(Long daamSequenceId) {
	        this.daamSequenceId = daamSequenceId;
	    }

	    public BdynAssocAttrMap getBdynAssocAttrMap() {
	        return this.bdynAssocAttrMap;
	    }

	    public void setBdynAssocAttrMap(BdynAssocAttrMap bdynAssocAttrMap) {
	        this.bdynAssocAttrMap = bdynAssocAttrMap;
	    }

	    public Long getSeqNum() {
	        return this.seqNum;
	    }

	    public void setSeqNum(Long seqNum) {
	        this.seqNum = seqNum;
	    }

	    public String getCodeSetDetailCode() {
	        return this.codeSetDetailCode;
	    }

	    public void setCodeSetDetailCode(String codeSetDetailCode) {
	        this.codeSetDetailCode = codeSetDetailCode;
	    }

	    public String toString() {
	        return new ToStringBuilder(this).append("daamSequenceId",getDaamSequenceId()).toString();
	    }

		/**
		 * Compares keys only, ignoring seqNum and codeSetDetailCode. Two entries with null keys
		 * count as equal.
		 */
		public boolean keyEquals(Object rhs) {
	        if(!(rhs instanceof BdaamSequence)) {
	            return false;
	        }
	        BdaamSequence castOther = (BdaamSequence)rhs;
	        return new EqualsBuilder().append(this.getDaamSequenceId(),castOther.getDaamSequenceId()).isEquals();
	    }

		/**
		 * The key alone feeds the hash, to match keyEquals. A null key yields the same hash for
		 * every unsaved entry.
		 */
		public int hashCode() {
	        return new HashCodeBuilder().append(this.getDaamSequenceId()).toHashCode();
	    }

		public String getEntityName() {
			return ENTITY_NAME;
		}

		/**
		 * A null key maps to 0L.
		 */
		public long getPrimaryKeyValue() {
			if(daamSequenceId != null){
				return daamSequenceId;
			}else{
				return 0L;
			}
		}

		/**
		 * The uuid returned is the inherited field; this class declares none.
		 */
		public String getUUIDValue() {		
			return uuid;
		}

		public String getPrimaryKeyName() {
			return PRIMARY_KEY_COLUMN;
		}

		/**
		 * Example: daamSequenceId gives DAAM_SEQUENCE_ID, since each capital after index 0 gains a
		 * leading underscore and all letters are upper-cased.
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
