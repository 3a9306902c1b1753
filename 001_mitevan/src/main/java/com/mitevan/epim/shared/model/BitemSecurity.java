package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent value object tying a BitemSecurityFilter to a repository, a group and a user.
 * keyEquals, hashCode and toString depend only on itemSecurityId.
 */
@SuppressWarnings("serial")
public class BitemSecurity extends BaseValueObject implements Serializable
{
    /** The entity name value constant for this Value Object. */
    public static final String ENTITY_NAME = "BitemSecurity";
    
    /** Attribute name mappings */
    public static final String ATTRIBUTE_itemSecurityId = "itemSecurityId";
    /** The database primary key column name. */
    public static final String PRIMARY_KEY_COLUMN = "itemSecurityId";
    
                            /** itemSecurityId property. */
                            private Long itemSecurityId;
                            
    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
                            /** bmasterRepository property. */
                            private BmasterRepository bmasterRepository;
                            
    public static final String ATTRIBUTE_bgroup = "bgroup";
                            /** bgroup property. */
                            private Bgroup bgroup;
                            
    public static final String ATTRIBUTE_bitemSecurityFilter = "bitemSecurityFilter";
                            /** bitemSecurityFilter property. */
                            private BitemSecurityFilter bitemSecurityFilter;
                            
    public static final String ATTRIBUTE_buser = "buser";
                            /** buser property. */
                            private Buser buser;
                            
    public static final String ATTRIBUTE_reclock = "reclock";
                            /** reclock property. */
                            private Long reclock;
                            
    
    /** Default constructor. */
    public BitemSecurity()
    {
    	// Default; do nothing
    }

    /** Constructor with all required properties, 
     *  relaxing non-null constraints for primary key property. */
    public BitemSecurity(
        BmasterRepository bmasterRepository,
        Bgroup bgroup,
        BitemSecurityFilter bitemSecurityFilter,
        Buser buser,
        Long reclock)
    {
        // Every relationship and reclock are set here, but the primary key stays null until
        // setItemSecurityId runs.
        this.bmasterRepository = bmasterRepository;
        this.bgroup = bgroup;
        this.bitemSecurityFilter = bitemSecurityFilter;
        this.buser = buser;
        this.reclock = reclock;
    }
    
    public Long getItemSecurityId()
    {
        return itemSecurityId;
    }

    public void setItemSecurityId(Long itemSecurityId) 
    {
        this.itemSecurityId = itemSecurityId;
    }

	/**
	 * toString.
	 * @return String
	 */
	public String toString() 
	{
		return new ToStringBuilder(this)
										.append("itemSecurityId", getItemSecurityId() )
										.toString();
	}
  
	/**
	 * keyEquals.
	 * @param other of type Object
	 * @return boolean
	 */
	public boolean keyEquals(Object other) 
	{
		// Compares primary keys only. Two instances with null ids count as equal, whatever their
		// repository, group, filter or user.
		if ( (this == other ) ) return true;
		if ( (other == null ) ) return false;
		if ( !(other instanceof BitemSecurity) ) return false;
		
		BitemSecurity castOther = (BitemSecurity) other; 
         
		return new EqualsBuilder()
									.append(this.getItemSecurityId(), castOther.getItemSecurityId() )
									.isEquals();
	}
	
	
	/**
	 * hashCode.
	 * @return int
	 */
	public int hashCode() 
	{
		// The hash changes once the id is assigned. An instance put into a hash-based collection
		// before that, such as the bitemSecurities set of a filter, can no longer be found by
		// lookup afterwards.
		return new HashCodeBuilder()
										.append(getItemSecurityId() )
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
		// 0 stands for an unassigned id and cannot be told apart from a stored key of 0.
		long returnValue = 0;
		if( itemSecurityId != null ) 
		{
			 returnValue = itemSecurityId.longValue();
		}
		
		return returnValue;
		
		}
		
	/** This method pulls out the UUID of the Value Object
	 * @return string
	 */	
	public String getUUIDValue() {
		
		return uuid;
	}
	
	/** This method pulls out the name of the primary key column
	 * @return String primary key
	 */	
	public String getPrimaryKeyName() {
		return PRIMARY_KEY_COLUMN;
		
		}
		
	/**
	 * Same camel-case to upper-snake-case conversion: "itemSecurityId" becomes "ITEM_SECURITY_ID".
	 * Non-letters after the first character are dropped.
	 */
	public String getSQLPrimaryKeyName() {
	  String retString = "";
	  String priKeyCol = PRIMARY_KEY_COLUMN;
	  for (int index = 0; index < priKeyCol.length(); index++) {
	  	char chr = priKeyCol.charAt( index );  	
	  	Character c = new Character(chr);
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
     * Returns the bmasterRepository.
     * @return BmasterRepository
     */
    public BmasterRepository getBmasterRepository() {
            return bmasterRepository;
    }	
    
    /**
     * Sets the bmasterRepository.
     * @param bmasterRepository BmasterRepository
     */
    public void setBmasterRepository(BmasterRepository bmasterRepository) 
    {
            this.bmasterRepository = bmasterRepository;
    }
    
    /**
     * Returns the bgroup.
     * @return Bgroup
     */
    public Bgroup getBgroup() {
            return bgroup;
    }	
    
    /**
     * Sets the bgroup.
     * @param bgroup Bgroup
     */
    public void setBgroup(Bgroup bgroup) 
    {
            this.bgroup = bgroup;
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
     * Returns the buser.
     * @return Buser
     */
    public Buser getBuser() {
            return buser;
    }	
    
    /**
     * Sets the buser.
     * @param buser Buser
     */
    public void setBuser(Buser buser) 
    {
            this.buser = buser;
    }
    
    /**
     * Returns the reclock.
     * @return Long
     */
    public Long getReclock() {
            return reclock;
    }	
    
    /**
     * Sets the reclock.
     * @param reclock Long
     */
    public void setReclock(Long reclock) 
    {
            this.reclock = reclock;
    }
}
