/*
 * Represents a named group with a sequence number and a set of BformatAttr entries, keyed by a
 * Long id that the constructors leave null. The id alone drives keyEquals, hashCode, toString and
 * getPrimaryKeyValue. getName(languageExt) looks first for a language-specific name and falls back
 * to the plain name. The constants name the properties, and the primary key name is turned into an
 * upper-case column name.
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
public class BbusKeyGroup extends BaseValueObject implements Serializable
{

	/*
	 * attributes
	 */
	public static final String ENTITY_NAME = "BbusKeyGroup";
	public static final String ATTRIBUTE_busKeyGroupId = "busKeyGroupId";
	public static final String PRIMARY_KEY_COLUMN = "busKeyGroupId";
	public static final String ATTRIBUTE_name = "name";
	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";
	public static final String ATTRIBUTE_bformatAttrs = "bformatAttrs";

	/*
	 * members
	 */
	private Long busKeyGroupId;

	private String name;

	private Long sequenceNum;

	/**
	 * Starts as an empty set, so a default-constructed group returns an empty set rather than
	 * null.
	 */
	private Set<BformatAttr> bformatAttrs = new HashSet<BformatAttr>(0);

	/*
	 *  constructors
	 */

	public BbusKeyGroup()
	{
		super();
	}

	/**
	* Constructor for group fields
	* @param name 
	* @param sequenceNum 
	* @param bformatAttrs 
	*/
	public BbusKeyGroup(String name, Long sequenceNum, Set<BformatAttr> bformatAttrs)
	{
		super();
		this.name = name;
		this.sequenceNum = sequenceNum;
		// Keeps the caller's set itself, not a copy. Later changes to that set show up here, and a
		// null argument leaves the field null.
		this.bformatAttrs = bformatAttrs;
	}

	public Long getBusKeyGroupId()
	{
		return busKeyGroupId;
	}

	public void setBusKeyGroupId(Long busKeyGroupId)
	{
		this.busKeyGroupId = busKeyGroupId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("busKeyGroupId", getBusKeyGroupId()).toString();
	}

	public boolean keyEquals(Object other)
	{
	if ((this == other))
		return true;
	if ((other == null))
		return false;
	if (!(other instanceof BbusKeyGroup))
		return false;
		BbusKeyGroup castOther = (BbusKeyGroup) other;
		// Matches on ids only. Two groups without ids are key-equal.
		return new EqualsBuilder().append(this.getBusKeyGroupId(), castOther.getBusKeyGroupId()).isEquals();
	}

	public int hashCode()
	{
		// Hashes the id alone, so the value changes when the id is assigned.
		return new HashCodeBuilder().append(getBusKeyGroupId()).toHashCode();
	}

	public String getEntityName()
	{
		return BbusKeyGroup.ENTITY_NAME;
	 }

	public long getPrimaryKeyValue()
	 {
	   if(this.busKeyGroupId != null)
	       return this.busKeyGroupId.longValue();

	   // Reports a missing id as 0.
	   return 0L;
	}

	public String getUUIDValue()
	{
		// Returns the uuid field inherited from the base class.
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
      // Builds the column name one character at a time. "busKeyGroupId" yields "B", then "US",
      // then "_K", and so on, ending as "BUS_KEY_GROUP_ID". Characters that are neither upper nor
      // lower case are skipped.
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
	
	public Long getSequenceNum()
	{
		return sequenceNum;
	}
	
	public void setSequenceNum(Long sequenceNum)
	{
		this.sequenceNum = sequenceNum;
	}
	
	public Set<BformatAttr> getBformatAttrs()
	{
		return bformatAttrs;
	}
	
	public void setBformatAttrs(Set<BformatAttr> bformatAttrs)
	{
		// Replaces the reference to the set; it does not copy the set.
		this.bformatAttrs = bformatAttrs;
	}


   public String getName(String languageExt)
   {
      
      // Asks the inherited getNameByLanguage for a name in the given language. A null result falls
      // back to the name field, which may itself be null.
      String retValue = getNameByLanguage(languageExt);
      if(retValue == null) 
         retValue = this.name;

   return retValue;
  }

	
}
