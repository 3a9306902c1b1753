package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent value object for one attribute condition inside a BitemSecurityFilter. Identity for
 * keyEquals, hashCode and toString depends only on itemSecFilterAttrId, so a new instance has no
 * distinct identity until that id is assigned.
 */
@SuppressWarnings("serial")
public class BitemSecFilterAttr extends BaseValueObject implements Serializable
{
    /** The entity name value constant for this Value Object. */
    public static final String ENTITY_NAME = "BitemSecFilterAttr";
    
    /** Attribute name mappings */
    public static final String ATTRIBUTE_itemSecFilterAttrId = "itemSecFilterAttrId";
    /** The database primary key column name. */
    public static final String PRIMARY_KEY_COLUMN = "itemSecFilterAttrId";
    
                            /** itemSecFilterAttrId property. */
                            private Long itemSecFilterAttrId;
                            
    public static final String ATTRIBUTE_bitemSecurityFilter = "bitemSecurityFilter";
                            /** bitemSecurityFilter property. */
                            private BitemSecurityFilter bitemSecurityFilter;
                            
    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
                            /** bformatAttr property. */
                            private BformatAttr bformatAttr;
                            
    public static final String ATTRIBUTE_searchTypeCode = "searchTypeCode";
                            /** searchTypeCode property. */
                            private Long searchTypeCode;
                            
    public static final String ATTRIBUTE_synonymInd = "synonymInd";
                            /** synonymInd property. */
                            private Long synonymInd;
                            
    public static final String ATTRIBUTE_value = "value";
                            /** value property. */
                            private String value;
                            
    public static final String ATTRIBUTE_value2 = "value2";
                            /** value2 property. */
                            private String value2;
                            
    public static final String ATTRIBUTE_itemStateColumn = "itemStateColumn";
                            /** itemStateColumn property. */
                            private Long itemStateColumn;
                            
    public static final String ATTRIBUTE_dynamicInd = "dynamicInd";
                            /** dynamicInd property. */
                            private Long dynamicInd;
                            
    public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
                            /** sequenceNum property. */
                            private Long sequenceNum;
                            
    public static final String ATTRIBUTE_linkRelationshipId = "linkRelationshipId";
                            /** linkRelationshipId property. */
                            private Long linkRelationshipId;
                            
    
    /** Default constructor. */
    public BitemSecFilterAttr()
    {
    	// Default; do nothing
    }

    /** Constructor with all required properties, 
     *  relaxing non-null constraints for primary key property. */
    public BitemSecFilterAttr(
        BitemSecurityFilter bitemSecurityFilter,
        BformatAttr bformatAttr,
        Long searchTypeCode,
        Long synonymInd,
        String value,
        Long itemStateColumn,
        Long dynamicInd,
        Long sequenceNum)
    {
        // value2 and linkRelationshipId are not parameters here, so they stay null until their
        // setters run. The primary key also stays null.
        this.bitemSecurityFilter = bitemSecurityFilter;
        this.bformatAttr = bformatAttr;
        this.searchTypeCode = searchTypeCode;
        this.synonymInd = synonymInd;
        this.value = value;
        this.itemStateColumn = itemStateColumn;
        this.dynamicInd = dynamicInd;
        this.sequenceNum = sequenceNum;
    }
    
    public Long getItemSecFilterAttrId()
    {
        return itemSecFilterAttrId;
    }

    public void setItemSecFilterAttrId(Long itemSecFilterAttrId) 
    {
        this.itemSecFilterAttrId = itemSecFilterAttrId;
    }

	/**
	 * toString.
	 * @return String
	 */
	public String toString() 
	{
		// Only the id is printed, so any two instances without an id render the same.
		return new ToStringBuilder(this)
										.append("itemSecFilterAttrId", getItemSecFilterAttrId() )
										.toString();
	}
  
	/**
	 * keyEquals.
	 * @param other of type Object
	 * @return boolean
	 */
	public boolean keyEquals(Object other) 
	{
		// Only the primary key is compared and every other field is ignored. Two instances whose
		// ids are both null compare as equal, because EqualsBuilder treats two nulls as equal.
		if ( (this == other ) ) return true;
		if ( (other == null ) ) return false;
		if ( !(other instanceof BitemSecFilterAttr) ) return false;
		
		BitemSecFilterAttr castOther = (BitemSecFilterAttr) other; 
         
		return new EqualsBuilder()
									.append(this.getItemSecFilterAttrId(), castOther.getItemSecFilterAttrId() )
									.isEquals();
	}
	
	
	/**
	 * hashCode.
	 * @return int
	 */
	public int hashCode() 
	{
		// The hash follows the id alone, so it changes when setItemSecFilterAttrId assigns one. An
		// instance added to a hash-based set before that stays in a bucket that lookups no longer
		// reach. All instances without an id share one hash.
		return new HashCodeBuilder()
										.append(getItemSecFilterAttrId() )
										.toHashCode();
	}
	
	
	/**
	 * @return java.lang.String
	 */
	public String getEntityName() {
	
		return ENTITY_NAME;
		}
		
	/** This method pulls out the key value of the Value Object
	 * @return long
	 */
	public long getPrimaryKeyValue() {
		// A null id maps to 0, so a caller cannot tell an unsaved object from one whose stored key
		// is 0.
		long returnValue = 0;
		if( itemSecFilterAttrId != null ) 
		{
			 returnValue = itemSecFilterAttrId.longValue();
		}
		
		return returnValue;
		
		}
		
	/** This method pulls out the UUID of the Value Object
	 * @return string
	 */	
	public String getUUIDValue() {
		
		// Returns the uuid field inherited from the base value object; nothing in this class
		// assigns it.
		return uuid;
	}
	
	/** This method pulls out the name of the primary key column
	 * @return String primary key
	 */	
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
		
		}
		
	/**
	 * Derives the column name from PRIMARY_KEY_COLUMN by upper-casing each letter and putting an
	 * underscore before each capital after the first character. For example, "itemSecFilterAttrId"
	 * gives "ITEM_SEC_FILTER_ATTR_ID".
	 */
	public String getSQLPrimaryKeyName() {
	  String retString = "";
	  String priKeyCol = PRIMARY_KEY_COLUMN;
	  for (int index = 0; index < priKeyCol.length(); index++) {
	  	char chr = priKeyCol.charAt( index );  	
	  	Character c = new Character(chr);
	  	// The first character is always kept, even when it is not a letter. Later characters that
	  	// are neither lower- nor upper-case, such as digits or underscores, match no branch and
	  	// are dropped.
	  	if(index==0){
	  		retString += c.toString().toUpperCase();
	  	} else	if(Character.isLowerCase(chr)){
	  		retString += c.toString().toUpperCase();
	  	} else if(Character.isUpperCase(chr)){
	  		retString += "_" + c.toString().toUpperCase();
	  	}			
	  }
	  return retString;	
	  }
		
    /**
     * Returns the bitemSecurityFilter.
     * @return BitemSecurityFilter
     */
    public BitemSecurityFilter getBitemSecurityFilter() {
            return bitemSecurityFilter;
    }	
    
    /**
     * Sets the bitemSecurityFilter.
     * @param bitemSecurityFilter BitemSecurityFilter
     */
    public void setBitemSecurityFilter(BitemSecurityFilter bitemSecurityFilter) 
    {
            this.bitemSecurityFilter = bitemSecurityFilter;
    }
    
    /**
     * Returns the bformatAttr.
     * @return BformatAttr
     */
    public BformatAttr getBformatAttr() {
            return bformatAttr;
    }	
    
    /**
     * Sets the bformatAttr.
     * @param bformatAttr BformatAttr
     */
    public void setBformatAttr(BformatAttr bformatAttr) 
    {
            this.bformatAttr = bformatAttr;
    }
    
    /**
     * Returns the searchTypeCode.
     * @return Long
     */
    public Long getSearchTypeCode() {
            return searchTypeCode;
    }	
    
    /**
     * Sets the searchTypeCode.
     * @param searchTypeCode Long
     */
    public void setSearchTypeCode(Long searchTypeCode) 
    {
            this.searchTypeCode = searchTypeCode;
    }
    
    /**
     * Returns the synonymInd.
     * @return Long
     */
    public Long getSynonymInd() {
            return synonymInd;
    }	
    
    /**
     * Sets the synonymInd.
     * @param synonymInd Long
     */
    public void setSynonymInd(Long synonymInd) 
    {
            this.synonymInd = synonymInd;
    }
    
    /**
     * Returns the value.
     * @return String
     */
    public String getValue() {
            return value;
    }	
    
    /**
     * Sets the value.
     * @param value String
     */
    public void setValue(String value) 
    {
            this.value = value;
    }

    /**
     * Returns the value2.
     * @return String
     */
    public String getValue2() {
            return value2;
    }	
    
    /**
     * Sets the value2.
     * @param value String
     */
    public void setValue2(String value) 
    {
            // The parameter is named value but is stored in value2 only; the value field is left
            // untouched.
            this.value2 = value;
    }
    

    /**
     * Returns the itemStateColumn.
     * @return Long
     */
    public Long getItemStateColumn() {
            return itemStateColumn;
    }	
    
    /**
     * Sets the itemStateColumn.
     * @param itemStateColumn Long
     */
    public void setItemStateColumn(Long itemStateColumn) 
    {
            this.itemStateColumn = itemStateColumn;
    }
    
    /**
     * Returns the dynamicInd.
     * @return Long
     */
    public Long getDynamicInd() {
            return dynamicInd;
    }	
    
    /**
     * Sets the dynamicInd.
     * @param dynamicInd Long
     */
    public void setDynamicInd(Long dynamicInd) 
    {
            this.dynamicInd = dynamicInd;
    }
    
    /**
     * Returns the sequenceNum.
     * @return Long
     */
    public Long getSequenceNum() {
            return sequenceNum;
    }	
    
    /**
     * Sets the sequenceNum.
     * @param sequenceNum Long
     */
    public void setSequenceNum(Long sequenceNum) 
    {
            this.sequenceNum = sequenceNum;
    }
    
    /**
     * Returns the linkRelationshipId.
     * @return Long
     */
    public Long getLinkRelationshipId() {
            return linkRelationshipId;
    }	
    
    /**
     * Sets the linkRelationshipId.
     * @param linkRelationshipId Long
     */
    public void setLinkRelationshipId(Long linkRelationshipId) 
    {
            this.linkRelationshipId = linkRelationshipId;
    }
}
