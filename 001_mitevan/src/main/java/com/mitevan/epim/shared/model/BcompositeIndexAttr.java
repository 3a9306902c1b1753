/*
 * Links one BformatAttr into a BcompositeIndex together with a sequenceNum, keyed by its own
 * compositeIndexAttrId. Apart from the accessors, every method reads only that key. keyEquals,
 * hashCode, toString and getPrimaryKeyValue use its value, and getSQLPrimaryKeyName converts its
 * name into an upper-case, underscore-split column name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcompositeIndexAttr extends BaseValueObject implements Serializable {

		public final static String ENTITY_NAME = "BcompositeIndexAttr";
	     
	    public final static String ATTRIBUTE_compositeIndexAttrId = "compositeIndexAttrId";
	    public final static String PRIMARY_KEY_COLUMN = "compositeIndexAttrId";
	    private Long compositeIndexAttrId;
	    public final static String ATTRIBUTE_bcompositeIndex = "bcompositeIndex";
	    /**
	     * This is the owning index. BcompositeIndex holds the matching set of these entries, but
	     * neither setter here updates the other side.
	     */
	    private BcompositeIndex bcompositeIndex;
	    public final static String ATTRIBUTE_bformatAttr = "bformatAttr";
	    private BformatAttr bformatAttr;
	    public final static String ATTRIBUTE_sequenceNum = "sequenceNum";
	    private Long sequenceNum;

	    public BcompositeIndexAttr() {
	    }

	    /**
	     * The key is left null, so getPrimaryKeyValue returns 0 until setCompositeIndexAttrId is
	     * called.
	     */
	    public BcompositeIndexAttr(BcompositeIndex bcompositeIndex, BformatAttr bformatAttr, Long sequenceNum) {
	        this.bcompositeIndex = bcompositeIndex;
	        this.bformatAttr = bformatAttr;
	        this.sequenceNum = sequenceNum;
	    }

	    public Long getCompositeIndexAttrId() {
	        return this.compositeIndexAttrId;
	    }

	    public void setCompositeIndexAttrId(Long compositeIndexAttrId) {
	        this.compositeIndexAttrId = compositeIndexAttrId;
	    }

	    public BcompositeIndex getBcompositeIndex() {
	        return this.bcompositeIndex;
	    }

	    public void setBcompositeIndex(BcompositeIndex bcompositeIndex) {
	        this.bcompositeIndex = bcompositeIndex;
	    }

	    public BformatAttr getBformatAttr() {
	        return this.bformatAttr;
	    }

	    public void setBformatAttr(BformatAttr bformatAttr) {
	        this.bformatAttr = bformatAttr;
	    }

	    public Long getSequenceNum() {
	        return this.sequenceNum;
	    }

	    public void setSequenceNum(Long sequenceNum) {
	        this.sequenceNum = sequenceNum;
	    }

	    public String toString() {
	        return new ToStringBuilder(this).append("compositeIndexAttrId",getCompositeIndexAttrId()).toString();
	    }

		/**
		 * Compares keys only, ignoring the index, attribute and sequence. Two entries with null
		 * keys count as equal.
		 */
		public boolean keyEquals(Object rhs) {
	        if(!(rhs instanceof BcompositeIndexAttr)) {
	            return false;
	        }
	        BcompositeIndexAttr castOther = (BcompositeIndexAttr)rhs;
	        return new EqualsBuilder().append(this.getCompositeIndexAttrId(),castOther.getCompositeIndexAttrId()).isEquals();
	    }

		/**
		 * The hash is taken from the key alone, consistent with keyEquals. It changes when the key
		 * is first set.
		 */
		public int hashCode() {
	        return new HashCodeBuilder().append(this.getCompositeIndexAttrId()).toHashCode();
	    }

		public String getEntityName() {
			return ENTITY_NAME;
		}

		/**
		 * A null key maps to 0L.
		 */
		public long getPrimaryKeyValue() {
			if(compositeIndexAttrId != null){
				return compositeIndexAttrId;
			}else{
				return 0L;
			}
		}

		/**
		 * Returns the inherited uuid field, since this class declares none of its own.
		 */
		public String getUUIDValue() {		
			return uuid;
		}

		public String getPrimaryKeyName() {
			return PRIMARY_KEY_COLUMN;
		}

		/**
		 * Example: compositeIndexAttrId upper-cases to COMPOSITE_INDEX_ATTR_ID, with an underscore
		 * inserted before each of the capitals I, A and I. Non-letters after index 0 are skipped.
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
