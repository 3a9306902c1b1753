/*
 * Describes a named capability with a type indicator, a disabled indicator, its own uuid string
 * and a set of BgroupCapability links, keyed by a Long id. The constructors set the name, type and
 * uuid, and optionally the link set, but never the id or disabledInd. Identity methods use only
 * the id. The uuid field declared here hides the base class field of that name, so both
 * getUUIDValue and getUuid read this class's value. getName(languageExt) prefers a
 * language-specific name and otherwise returns the plain name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Pojo that maps with the database
 */
public class Bcapability extends BaseValueObject implements Serializable
{

	/*
	 * attributes
	 */
	public static final String ENTITY_NAME = "Bcapability";
	public static final String ATTRIBUTE_capabilityId = "capabilityId";
	/**
	 * Equal to the id attribute name; getSQLPrimaryKeyName converts this text.
	 */
	public static final String PRIMARY_KEY_COLUMN = "capabilityId";
	public static final String ATTRIBUTE_name = "name";
	public static final String ATTRIBUTE_typeInd = "typeInd";
	public static final String ATTRIBUTE_disabledInd = "disabledInd";
	public static final String ATTRIBUTE_uuid = "uuid";
	public static final String ATTRIBUTE_bgroupCapabilities = "bgroupCapabilities";

	/*
	 * members
	 */
	private Long capabilityId;

	private String name;

	private Long typeInd;

	private Long disabledInd;

	/**
	 * Hides the inherited uuid field. Only this field is filled by the constructors and setUuid.
	 */
	private String uuid;

	/**
	 * Initialized empty, so instances built with the default or three-argument constructor never
	 * start with a null set.
	 */
	private Set<BgroupCapability> bgroupCapabilities = new HashSet<BgroupCapability>(0);

	/*
	 *  constructors
	 */

	public Bcapability()
	{
		super();
	}


	/**
	* Constructor for required fields
	 * @param name 
	* @param typeInd 
	* @param uuid 
	*/
	public Bcapability(String name, Long typeInd, String uuid)
	{
		super();
		this.name = name;
		this.typeInd = typeInd;
		this.uuid = uuid;
	}

	 /**
	 * Constructor for group fields
	 * @param name 
	 * @param typeInd 
	 * @param uuid 
	 * @param bgroupCapabilities 
	 */
	public Bcapability(String name, Long typeInd, String uuid, Set<BgroupCapability> bgroupCapabilities)
	{
		super();
		this.name = name;
		this.typeInd = typeInd;
		this.uuid = uuid;
		// Stores the given set reference as is, without copying. Passing null leaves the set null.
		this.bgroupCapabilities = bgroupCapabilities;
	}

	public Long getCapabilityId()
	{
		return capabilityId;
	}

	public void setCapabilityId(Long capabilityId)
	{
		this.capabilityId = capabilityId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("capabilityId", getCapabilityId()).toString();
	}

	public boolean keyEquals(Object other)
	{
	if ((this == other))
		return true;
	if ((other == null))
		return false;
	if (!(other instanceof Bcapability))
		return false;
		Bcapability castOther = (Bcapability) other;
		// Decided by the ids alone. Two capabilities whose ids are both null count as key-equal.
		return new EqualsBuilder().append(this.getCapabilityId(), castOther.getCapabilityId()).isEquals();
	}

	public int hashCode()
	{
		// Uses the same single field as keyEquals. An instance placed in a hash-based collection
		// before its id is set changes hash when the id is assigned.
		return new HashCodeBuilder().append(getCapabilityId()).toHashCode();
	}

	public String getEntityName()
	{
		return Bcapability.ENTITY_NAME;
	 }

	public long getPrimaryKeyValue()
	 {
	   if(this.capabilityId != null)
	       return this.capabilityId.longValue();

	   // Returns 0 when no id is set, which makes a missing id look the same as an id of 0.
	   return 0L;
	}

	public String getUUIDValue()
	{
		// Refers to the uuid declared in this class, not the base class field.
		return this.uuid;
	}

   	public String getPrimaryKeyName()
   	{
   		return PRIMARY_KEY_COLUMN;
   	}

    public String getSQLPrimaryKeyName()
    {
      String retString = "";
      String priKeyCol = PRIMARY_KEY_COLUMN;
      // For "capabilityId", the first 'c' becomes "C", the lower-case letters are upper-cased, and
      // 'I' is written as "_I", giving "CAPABILITY_ID". Non-letter characters would be dropped.
      for(int index = 0; index < priKeyCol.length(); index++)
      {  
          char chr = priKeyCol.charAt(index);
          Character c  = new Character(chr);
          if(index == 0)
             retString+= c.toString().toUpperCase();
          else if(Character.isLowerCase(chr))
              retString+= c.toString().toUpperCase();
          else if(Character.isUpperCase(chr))
              retString = retString + "_" + c.toString().toUpperCase();
      }
      return retString;
    }
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public Long getTypeInd()
	{
		return typeInd;
	}
	
	public void setTypeInd(Long typeInd)
	{
		this.typeInd = typeInd;
	}
	
	public Long getDisabledInd()
	{
		return disabledInd;
	}
	
	public void setDisabledInd(Long disabledInd)
	{
		this.disabledInd = disabledInd;
	}
	
	public String getUuid()
	{
		return uuid;
	}
	
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}
	
	public Set<BgroupCapability> getBgroupCapabilities()
	{
		return bgroupCapabilities;
	}
	
	public void setBgroupCapabilities(Set<BgroupCapability> bgroupCapabilities)
	{
		this.bgroupCapabilities = bgroupCapabilities;
	}


   public String getName(String languageExt)
   {
      
      // Delegates to the inherited getNameByLanguage, and falls back to name only when that
      // returns null.
      String retValue = getNameByLanguage(languageExt);
      if(retValue == null) 
         retValue = this.name;

   return retValue;
  }

	
}
