/*
 * Holds one composite index: its key, the BmasterRepository it belongs to, a name, and the set of
 * BcompositeIndexAttr entries that make up the index. Identity rests on compositeIndexId alone,
 * which is read by keyEquals, hashCode, toString and getPrimaryKeyValue. getSQLPrimaryKeyName
 * derives an underscore-split column name from that key's name. getName(String) tries the
 * inherited per-language lookup before the plain name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcompositeIndex extends BaseValueObject implements Serializable {

		public final static String ENTITY_NAME = "BcompositeIndex";
	     
	    public final static String ATTRIBUTE_compositeIndexId = "compositeIndexId";
	    public final static String PRIMARY_KEY_COLUMN = "compositeIndexId";
	    private Long compositeIndexId;
	    public final static String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	    private BmasterRepository bmasterRepository;
	    public final static String ATTRIBUTE_name = "name";
	    private String name;
	    public final static String ATTRIBUTE_bcompositeIndexAttrs = "bcompositeIndexAttrs";
	    /**
	     * Empty by default, so a default-built instance never returns null here. The
	     * three-argument constructor and setBcompositeIndexAttrs store the caller's set as given.
	     */
	    private Set<BcompositeIndexAttr> bcompositeIndexAttrs = new HashSet<BcompositeIndexAttr>(0);

	    public BcompositeIndex() {
	    }

	    /**
	     * compositeIndexId stays null, so getPrimaryKeyValue returns 0 until setCompositeIndexId
	     * is called.
	     */
	    public BcompositeIndex(BmasterRepository bmasterRepository, String name, Set<BcompositeIndexAttr> bcompositeIndexAttrs) {
	        this.bmasterRepository = bmasterRepository;
	        this.name = name;
	        this.bcompositeIndexAttrs = bcompositeIndexAttrs;
	    }

	    public Long getCompositeIndexId() {
	        return this.compositeIndexId;
	    }

	    public void setCompositeIndexId(Long compositeIndexId) {
	        this.compositeIndexId = compositeIndexId;
	    }

	    public BmasterRepository getBmasterRepository() {
	        return this.bmasterRepository;
	    }

	    public void setBmasterRepository(BmasterRepository bmasterRepository) {
	        this.bmasterRepository = bmasterRepository;
	    }

	    public String getName() {
	        return this.name;
	    }

	    public void setName(String name) {
	        this.name = name;
	    }

	    public Set<BcompositeIndexAttr> getBcompositeIndexAttrs() {
	        return this.bcompositeIndexAttrs;
	    }

	    public void setBcompositeIndexAttrs(Set<BcompositeIndexAttr> bcompositeIndexAttrs) {
	        this.bcompositeIndexAttrs = bcompositeIndexAttrs;
	    }

	    public String toString() {
	        return new ToStringBuilder(this).append("compositeIndexId",getCompositeIndexId()).toString();
	    }

		/**
		 * Only keys are compared, so two instances whose keys are both null count as equal. Any
		 * other type gives false.
		 */
		public boolean keyEquals(Object rhs) {
	        if(!(rhs instanceof BcompositeIndex)) {
	            return false;
	        }
	        BcompositeIndex castOther = (BcompositeIndex)rhs;
	        return new EqualsBuilder().append(this.getCompositeIndexId(),castOther.getCompositeIndexId()).isEquals();
	    }

		/**
		 * Follows keyEquals by hashing the key alone. A null key gives the same hash for every
		 * unsaved instance.
		 */
		public int hashCode() {
	        return new HashCodeBuilder().append(this.getCompositeIndexId()).toHashCode();
	    }

		public String getEntityName() {
			return ENTITY_NAME;
		}

		/**
		 * A null key maps to 0L.
		 */
		public long getPrimaryKeyValue() {
			if(compositeIndexId != null){
				return compositeIndexId;
			}else{
				return 0L;
			}
		}

		/**
		 * No uuid field is declared in this class, so this returns the inherited one.
		 */
		public String getUUIDValue() {		
			return uuid;
		}

		public String getPrimaryKeyName() {
			return PRIMARY_KEY_COLUMN;
		}

		/**
		 * Each upper-case letter after index 0 gets a leading underscore, and every letter is
		 * upper-cased. Example: compositeIndexId gives COMPOSITE_INDEX_ID.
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
		
		/**
		 * Returns getNameByLanguage(languageExt) when it is non-null, and the name field
		 * otherwise.
		 */
		public String getName(String languageExt){
			String retValue = getNameByLanguage(languageExt);
			
			if(retValue == null){
				retValue = name;
			}
			
			return retValue;
		}	    

}
