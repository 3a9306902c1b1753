package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Persistent value object for a named item security filter. It holds its BitemSecurity rows and
 * its BitemSecFilterAttr conditions as sets. Identity depends only on itemSecurityFilterId.
 */
@SuppressWarnings("serial")
public class BitemSecurityFilter extends BaseValueObject implements Serializable
{
    /** The entity name value constant for this Value Object. */
    public static final String ENTITY_NAME = "BitemSecurityFilter";
    
    /** Attribute name mappings */
    public static final String ATTRIBUTE_itemSecurityFilterId = "itemSecurityFilterId";
    /** The database primary key column name. */
    public static final String PRIMARY_KEY_COLUMN = "itemSecurityFilterId";
    
                            /** itemSecurityFilterId property. */
                            private Long itemSecurityFilterId;
                            
    public static final String ATTRIBUTE_bprofile = "bprofile";
                            /** bprofile property. */
                            private Bprofile bprofile;
                            
    public static final String ATTRIBUTE_name = "name";
                            /** name property. */
                            private String name;
                            
    public static final String ATTRIBUTE_description = "description";
                            /** description property. */
                            private String description;
                            
    public static final String ATTRIBUTE_andOrInd = "andOrInd";
                            /** andOrInd property. */
                            private Long andOrInd;
                            
    public static final String ATTRIBUTE_createdBy = "createdBy";
                            /** createdBy property. */
                            private Long createdBy;
                            
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
                            /** creationDatetime property. */
                            private Timestamp creationDatetime;
                            
    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
                            /** lastUpdateBy property. */
                            private Long lastUpdateBy;
                            
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
                            /** lastUpdateDatetime property. */
                            private Timestamp lastUpdateDatetime;
                            
    public static final String ATTRIBUTE_readEditInd = "readEditInd";
                            /** readEditInd property. */
                            private Long readEditInd;
                            
    public static final String ATTRIBUTE_repositoryId = "repositoryId";
                            /** repositoryId property. */
                            private Long repositoryId;
                            
    /**
     * Both collections start as empty sets, so a fresh object returns a usable set from either
     * getter. Only a setter or the full constructor can make one null.
     */
    public static final String ATTRIBUTE_bitemSecurities = "bitemSecurities";
                            /** bitemSecurities property. */
                            private Set<BitemSecurity> bitemSecurities = new HashSet<BitemSecurity>(0);
                            
    public static final String ATTRIBUTE_bitemSecFilterAttrs = "bitemSecFilterAttrs";
                            /** bitemSecFilterAttrs property. */
                            private Set<BitemSecFilterAttr> bitemSecFilterAttrs = new HashSet<BitemSecFilterAttr>(0);
         
    /** Default constructor. */
    public BitemSecurityFilter()
    {
    	// Default; do nothing
    }

    /** Constructor with all required properties, 
     *  relaxing non-null constraints for primary key property. */
    public BitemSecurityFilter(
        String name)
    {
        // Only the name is set; both collections keep their empty defaults and every other field
        // stays null.
        this.name = name;
    }
    
    /** Constructor with all properties except the primary key
     * and the repositoryId, including the one-to-many collections. */
    public BitemSecurityFilter(
        Bprofile bprofile,
        String name,
        String description,
        Long andOrInd,
        Long createdBy,
        Timestamp creationDatetime,
        Long lastUpdateBy,
        Timestamp lastUpdateDatetime,
        Long readEditInd,
        Set<BitemSecurity> bitemSecurities,
        Set<BitemSecFilterAttr> bitemSecFilterAttrs)
    {
        // The sets passed in are stored as given, not copied, and replace the empty defaults. A
        // null argument leaves that collection null. Later changes to the caller's set show
        // through here. repositoryId and the primary key are not set.
        this.bprofile = bprofile;
        this.name = name;
        this.description = description;
        this.andOrInd = andOrInd;
        this.createdBy = createdBy;
        this.creationDatetime = creationDatetime;
        this.lastUpdateBy = lastUpdateBy;
        this.lastUpdateDatetime = lastUpdateDatetime;
        this.readEditInd = readEditInd;
        this.bitemSecurities = bitemSecurities;
        this.bitemSecFilterAttrs = bitemSecFilterAttrs;
    }
    
    public Long getItemSecurityFilterId()
    {
        return itemSecurityFilterId;
    }

    public void setItemSecurityFilterId(Long itemSecurityFilterId) 
    {
        this.itemSecurityFilterId = itemSecurityFilterId;
    }

	/**
	 * toString.
	 * @return String
	 */
	public String toString() 
	{
		return new ToStringBuilder(this)
										.append("itemSecurityFilterId", getItemSecurityFilterId() )
										.toString();
	}
  
	/**
	 * keyEquals.
	 * @param other of type Object
	 * @return boolean
	 */
	public boolean keyEquals(Object other) 
	{
		if ( (this == other ) ) return true;
		if ( (other == null ) ) return false;
		if ( !(other instanceof BitemSecurityFilter) ) return false;
		
		BitemSecurityFilter castOther = (BitemSecurityFilter) other; 
         
		// Primary key only. Two filters with null ids compare equal, and neither the member sets
		// nor the name are compared.
		return new EqualsBuilder()
									.append(this.getItemSecurityFilterId(), castOther.getItemSecurityFilterId() )
									.isEquals();
	}
	
	
	/**
	 * hashCode.
	 * @return int
	 */
	public int hashCode() 
	{
		// The hash moves when the id is assigned, so a filter placed in a hash-based collection
		// before then lands in the wrong bucket. The sets play no part, so changing their contents
		// leaves the hash stable.
		return new HashCodeBuilder()
										.append(getItemSecurityFilterId() )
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
		// A null id yields 0, which is indistinguishable from a stored key of 0.
		long returnValue = 0;
		if( itemSecurityFilterId != null ) 
		{
			 returnValue = itemSecurityFilterId.longValue();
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
	 * "itemSecurityFilterId" becomes "ITEM_SECURITY_FILTER_ID". Characters after the first that
	 * are neither lower- nor upper-case letters are dropped.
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
     * Returns the bprofile.
     * @return Bprofile
     */
    public Bprofile getBprofile() {
            return bprofile;
    }	
    
    /**
     * Sets the bprofile.
     * @param bprofile Bprofile
     */
    public void setBprofile(Bprofile bprofile) 
    {
            this.bprofile = bprofile;
    }
    
    /**
     * Returns the name.
     * @return String
     */
    public String getName() {
            return name;
    }	
    
    /**
     * Sets the name.
     * @param name String
     */
    public void setName(String name) 
    {
            this.name = name;
    }
    
    /**
     * Returns the description.
     * @return String
     */
    public String getDescription() {
            return description;
    }	
    
    /**
     * Sets the description.
     * @param description String
     */
    public void setDescription(String description) 
    {
            this.description = description;
    }
    
    /**
     * Returns the andOrInd.
     * @return Long
     */
    public Long getAndOrInd() {
            return andOrInd;
    }	
    
    /**
     * Sets the andOrInd.
     * @param andOrInd Long
     */
    public void setAndOrInd(Long andOrInd) 
    {
            this.andOrInd = andOrInd;
    }
    
    /**
     * Returns the createdBy.
     * @return Long
     */
    public Long getCreatedBy() {
            return createdBy;
    }	
    
    /**
     * Sets the createdBy.
     * @param createdBy Long
     */
    public void setCreatedBy(Long createdBy) 
    {
            this.createdBy = createdBy;
    }
    
    /**
     * Returns the creationDatetime.
     * @return Timestamp
     */
    public Timestamp getCreationDatetime() {
            return creationDatetime;
    }	
    
    /**
     * Sets the creationDatetime.
     * @param creationDatetime Timestamp
     */
    public void setCreationDatetime(Timestamp creationDatetime) 
    {
            this.creationDatetime = creationDatetime;
    }
    
    /**
     * Returns the lastUpdateBy.
     * @return Long
     */
    public Long getLastUpdateBy() {
            return lastUpdateBy;
    }	
    
    /**
     * Sets the lastUpdateBy.
     * @param lastUpdateBy Long
     */
    public void setLastUpdateBy(Long lastUpdateBy) 
    {
            this.lastUpdateBy = lastUpdateBy;
    }
    
    /**
     * Returns the lastUpdateDatetime.
     * @return Timestamp
     */
    public Timestamp getLastUpdateDatetime() {
            return lastUpdateDatetime;
    }	
    
    /**
     * Sets the lastUpdateDatetime.
     * @param lastUpdateDatetime Timestamp
     */
    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) 
    {
            this.lastUpdateDatetime = lastUpdateDatetime;
    }
    
    /**
     * Returns the readEditInd.
     * @return Long
     */
    public Long getReadEditInd() {
            return readEditInd;
    }	
    
    /**
     * Sets the readEditInd.
     * @param readEditInd Long
     */
    public void setReadEditInd(Long readEditInd) 
    {
            this.readEditInd = readEditInd;
    }
    
    /**
     * Returns the repositoryId.
     * @return Long
     */
    public Long getRepositoryId() {
            return repositoryId;
    }	
    
    /**
     * Sets the repositoryId.
     * @param repositoryId Long
     */
    public void setRepositoryId(Long repositoryId) 
    {
            this.repositoryId = repositoryId;
    }
    
                                    
    /**
     * Returns the bitemSecurities.
     * @return Set<BitemSecurity>
     */
    public Set<BitemSecurity> getBitemSecurities() {
            return bitemSecurities;
    }	
    
    /**
     * Sets the bitemSecurities.
     * @param bitemSecurities Set<BitemSecurity>
     */
    public void setBitemSecurities(Set<BitemSecurity> bitemSecurities) 
    {
            this.bitemSecurities = bitemSecurities;
    }
    
                                    
    /**
     * Returns the bitemSecFilterAttrs.
     * @return Set<BitemSecFilterAttr>
     */
    public Set<BitemSecFilterAttr> getBitemSecFilterAttrs() {
            return bitemSecFilterAttrs;
    }	
    
    /**
     * Sets the bitemSecFilterAttrs.
     * @param bitemSecFilterAttrs Set<BitemSecFilterAttr>
     */
    public void setBitemSecFilterAttrs(Set<BitemSecFilterAttr> bitemSecFilterAttrs) 
    {
            this.bitemSecFilterAttrs = bitemSecFilterAttrs;
    }
    

    /** Returns the localized name, falling back to the default name. */
    public String getName(String languageExt) { 
    	// Only a null result falls back to the default name; an empty string from the language
    	// lookup is returned as is. languageExt is passed on unchanged, so a null or unknown
    	// extension is handled by getNameByLanguage.
    	String retValue = getNameByLanguage( languageExt );
    	if( retValue == null ) {
    		retValue = name;
    	}
    	return retValue;
    }
    /** Returns the localized description, falling back to the default description. */
    public String getDescription(String languageExt) { 
    	// Same rule as getName(String): only a null localized description falls back to the
    	// default, and that default may itself be null.
    	String retValue = getDescriptionByLanguage( languageExt );
    	if( retValue == null ) {
    		retValue = description;
    	}
    	return retValue;
    }
    

}
