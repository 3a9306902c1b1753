/*
 * Holds one code set type: its key, name, description, hierarchyInd, sequenceNum, uuid,
 * allLanguages and the BcodeSet objects tied to it, exposed through plain getters and setters.
 * Identity rests on codeSetTypeId alone, which is read by keyEquals, hashCode, toString and
 * getPrimaryKeyValue. getSQLPrimaryKeyName turns PRIMARY_KEY_COLUMN into an upper-case,
 * underscore-split column name. The language-aware name and description getters try the inherited
 * per-language lookup first and fall back to the plain field when that lookup returns null.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcodeSetType extends BaseValueObject implements Serializable {

		public final static String ENTITY_NAME = "BcodeSetType";
	     
	    /**
	     * Each ATTRIBUTE_ constant spells a property exactly as its field is named.
	     * PRIMARY_KEY_COLUMN repeats the key's property name and is the only input to
	     * getSQLPrimaryKeyName.
	     */
	    public final static String ATTRIBUTE_codeSetTypeId = "codeSetTypeId";
	    public final static String PRIMARY_KEY_COLUMN = "codeSetTypeId";
	    private Long codeSetTypeId;
	    public final static String ATTRIBUTE_name = "name";
	    private String name;
	    public final static String ATTRIBUTE_description = "description";
	    private String description;
	    public final static String ATTRIBUTE_hierarchyInd = "hierarchyInd";
	    private Long hierarchyInd;
	    public final static String ATTRIBUTE_sequenceNum = "sequenceNum";
	    private Long sequenceNum;
	    public final static String ATTRIBUTE_uuid = "uuid";
	    private String uuid;
	    public final static String ATTRIBUTE_allLanguages = "allLanguages";
	    private String allLanguages;
	    public final static String ATTRIBUTE_bcodeSets = "bcodeSets";
	    /**
	     * Starts as an empty set, so a default-built instance returns an empty collection here,
	     * not null. The full constructor and setBcodeSets store the caller's set as given, null
	     * included.
	     */
	    private Set<BcodeSet> bcodeSets = new HashSet<BcodeSet>(0);

	    public BcodeSetType() {
	    }

	    public BcodeSetType(String name) {
	        this.name = name;
	    }

	    /**
	     * The key is left null, so getPrimaryKeyValue returns 0 until setCodeSetTypeId is called.
	     */
	    public BcodeSetType(String name, String description, Long hierarchyInd, Long sequenceNum, String uuid, String allLanguages, Set<BcodeSet> bcodeSets) {
	        this.name = name;
	        this.description = description;
	        this.hierarchyInd = hierarchyInd;
	        this.sequenceNum = sequenceNum;
	        this.uuid = uuid;
	        this.allLanguages = allLanguages;
	        this.bcodeSets = bcodeSets;
	    }

	    public Long getCodeSetTypeId() {
	        return this.codeSetTypeId;
	    }

	    public void setCodeSetTypeId(Long codeSetTypeId) {
	        this.codeSetTypeId = codeSetTypeId;
	    }

	    public String toString() {
	        return new ToStringBuilder(this).append("codeSetTypeId",getCodeSetTypeId()).toString();
	    }

		/**
		 * Only the keys are compared, so two instances with null keys count as equal. Any object
		 * that is not a BcodeSetType, null included, gives false.
		 */
		public boolean keyEquals(Object rhs) {
	        if(!(rhs instanceof BcodeSetType)) {
	            return false;
	        }
	        BcodeSetType castOther = (BcodeSetType)rhs;
	        return new EqualsBuilder().append(this.getCodeSetTypeId(),castOther.getCodeSetTypeId()).isEquals();
	    }

		/**
		 * Uses the key alone, to match keyEquals. The hash therefore changes once the key is set,
		 * and every instance with a null key shares one hash.
		 */
		public int hashCode() {
	        return new HashCodeBuilder().append(this.getCodeSetTypeId()).toHashCode();
	    }

		public String getEntityName() {
			return ENTITY_NAME;
		}

		/**
		 * A null key maps to 0L; otherwise the Long is unboxed.
		 */
		public long getPrimaryKeyValue() {
			if(codeSetTypeId != null){
				return codeSetTypeId;
			}else{
				return 0L;
			}
		}

		public String getUUIDValue() {		
			return uuid;
		}

		public String getPrimaryKeyName() {
			return PRIMARY_KEY_COLUMN;
		}

		/**
		 * Upper-cases every letter and puts an underscore before each upper-case letter after
		 * index 0. Characters of neither case after index 0 are dropped. Example: codeSetTypeId
		 * gives CODE_SET_TYPE_ID.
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
		
	    public String getName() {
	        return this.name;
	    }

	    public void setName(String name) {
	        this.name = name;
	    }

	    public String getDescription() {
	        return this.description;
	    }

	    public void setDescription(String description) {
	        this.description = description;
	    }

	    public Long getHierarchyInd() {
	        return this.hierarchyInd;
	    }

	    public void setHierarchyInd(Long hierarchyInd) {
	        this.hierarchyInd = hierarchyInd;
	    }

	    public Long getSequenceNum() {
	        return this.sequenceNum;
	    }

	    public void setSequenceNum(Long sequenceNum) {
	        this.sequenceNum = sequenceNum;
	    }

	    public String getUuid() {
	        return this.uuid;
	    }

	    public void setUuid(String uuid) {
	        this.uuid = uuid;
	    }

	    public String getAllLanguages() {
			return allLanguages;
		}

		public void setAllLanguages(String allLanguages) {
			this.allLanguages = allLanguages;
		}

		/**
		 * Returns the held set itself, so changes the caller makes to it show up in this object.
		 */
		public Set<BcodeSet> getBcodeSets() {
	        return this.bcodeSets;
	    }

	    public void setBcodeSets(Set<BcodeSet> bcodeSets) {
	        this.bcodeSets = bcodeSets;
	    } 
	    
		/**
		 * Uses the result of getNameByLanguage for languageExt when it is non-null, and the name
		 * field otherwise.
		 */
		public String getName(String languageExt){
			String retValue = getNameByLanguage(languageExt);
			
			if(retValue == null){
				retValue = name;
			}
			
			return retValue;
		}
		
		/**
		 * Works like getName(String), using getDescriptionByLanguage and the description field.
		 */
		public String getDescription(String languageExt){
			String retValue = getDescriptionByLanguage(languageExt);
			
			if(retValue == null){
				retValue = description;
			}
			
			return retValue;
		}
}
