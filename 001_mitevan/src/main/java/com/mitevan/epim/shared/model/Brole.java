/*
 * Holds a role record keyed by roleId as a plain data object. It carries a name, a description, a
 * reclock value and three sets of BroleUser, BrolePermission and BroleGroup objects. The
 * BrolePermission and BroleGroup types each pair one Brole with a Bpermission or a Bgroup.
 * keyEquals, hashCode, toString and getPrimaryKeyValue read only roleId, and getSQLPrimaryKeyName
 * gives ROLE_ID. The language-aware name and description getters fall back to the stored values
 * when the inherited lookup returns null.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Brole extends BaseValueObject implements java.io.Serializable
{
		public final static String ENTITY_NAME = "Brole";
	

	//=================Constants for table column names =====================


	  public final static String ATTRIBUTE_roleId = "roleId";		

	  public final static String PRIMARY_KEY_COLUMN = "roleId";		
		/**
		 * Neither constructor sets this, so it stays null until setRoleId, and getPrimaryKeyValue
		 * reports 0 meanwhile.
		 */
		private Long  roleId;

	

	  public final static String ATTRIBUTE_name = "name";		
		private String  name;

	

	  public final static String ATTRIBUTE_description = "description";		
		private String  description;

	

	  public final static String ATTRIBUTE_reclock = "reclock";		
		private Long  reclock;

	

	  public final static String ATTRIBUTE_broleUsers = "broleUsers";		
		/**
		 * The three sets start empty, so getters on a new object return an empty set rather than
		 * null. The collection constructor and the setters may replace any of them with null.
		 */
		private Set<BroleUser> broleUsers = new HashSet<BroleUser>(0);

	

	  public final static String ATTRIBUTE_brolePermissions = "brolePermissions";		
		private Set<BrolePermission> brolePermissions = new HashSet<BrolePermission>(0);

	

	  public final static String ATTRIBUTE_broleGroups = "broleGroups";		
		private Set<BroleGroup> broleGroups = new HashSet<BroleGroup>(0);




    /**
     * Simple constructor for relationships
     */
    public Brole()
    {
    }


    /**
     * Minimal constructor
     */
    public Brole(String name, String description)
    {
        // Leaves roleId and reclock null and keeps the three empty default sets.
        this.name = name;
        this.description = description;
    }

    /**
     * Constructor with relationship collection parameters
     */
    public Brole(String name, String description, Long reclock, Set<BroleUser> broleUsers, Set<BrolePermission> brolePermissions, Set<BroleGroup> broleGroups)
    {
        this.name = name;
        this.description = description;
        this.reclock = reclock;
        // Stores the caller's sets by reference, replacing the empty defaults.
        this.broleUsers = broleUsers;
        this.brolePermissions = brolePermissions;
        this.broleGroups = broleGroups;
    }


	//=================Accessors for the fields =====================

    public Long getRoleId()
    {
        return this.roleId;
    }
    
    public void setRoleId(Long roleId)
    {
        this.roleId = roleId;
    }

    public String toString()
    {
        return new ToStringBuilder(this).append("roleId", getRoleId()).toString();
    }
    
    /**
     * Compare key properties of the Object
     */
    public boolean keyEquals(Object other)
    {
        if ( !(other instanceof Brole) )
        {
            return false;
        }
        Brole castOther = (Brole) other;
        // Two Brole objects match when their roleIds are equal or both null. Name, description and
        // the sets play no part.
        return new EqualsBuilder().append(getRoleId(), castOther.getRoleId()).isEquals();
    }

    public int hashCode()
    {
        // Hashes only roleId, in step with keyEquals, so the hash changes once an id is assigned.
        return new HashCodeBuilder().append(getRoleId()).toHashCode();
    }

    /**
     * Return the name of the entity
     */
    public String getEntityName()
    {
        return ENTITY_NAME;
    }

    /**
     * Return the primary key value
     */
    public long getPrimaryKeyValue()
    {
        // An unset roleId is reported as 0 instead of being unboxed.
        if(roleId != null)
            return roleId.longValue();
        else
            return 0;
    }

    /**
     * Return the UUID value
     */
    public String getUUIDValue()
    {
        // Brole declares no uuid field, so this reads the uuid inherited from BaseValueObject.
        return uuid;
    }

    /**
     * Return the primary name
     */
    public String getPrimaryKeyName()
    {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * Convert the primary key name to the SQL equivelant.
     */
    public String getSQLPrimaryKeyName()
    {
      String retString = "";
      String priKeyCol = PRIMARY_KEY_COLUMN;

      for (int index = 0; index < priKeyCol.length() ; index++)
      {
        char chr= priKeyCol.charAt(index);
        Character c = new Character(chr);
        if( index == 0)
        {
          retString = retString + c.toString().toUpperCase();
        }
        else
        {
          if(Character.isLowerCase(chr))
          {
            retString = retString +  c.toString().toUpperCase();
          }
          else if(Character.isUpperCase(chr))
          {
            retString = retString +  "_" + c.toString().toUpperCase();
          }
        }

      }
      return retString;
    }



	public String getName()
	{
	  return this.name;
	}
	
	public void setName(String name)
	{
	  this.name = name;
	}

	public String getDescription()
	{
	  return this.description;
	}
	
	public void setDescription(String description)
	{
	  this.description = description;
	}

	public Long getReclock()
	{
	  return this.reclock;
	}
	
	public void setReclock(Long reclock)
	{
	  this.reclock = reclock;
	}


	//============= Accessors for the collections ===============================

	public Set<BroleUser> getBroleUsers()
	{
	  // Returns the live set, not a copy, so changes made through it alter this role directly.
	  return this.broleUsers;
	}

	public void setBroleUsers(Set<BroleUser> broleUsers)
	{
	  this.broleUsers = broleUsers;
	}

	public Set<BrolePermission> getBrolePermissions()
	{
	  return this.brolePermissions;
	}

	public void setBrolePermissions(Set<BrolePermission> brolePermissions)
	{
	  this.brolePermissions = brolePermissions;
	}

	public Set<BroleGroup> getBroleGroups()
	{
	  return this.broleGroups;
	}

	public void setBroleGroups(Set<BroleGroup> broleGroups)
	{
	  this.broleGroups = broleGroups;
	}

	public String getName(String languageExt)
	{
	  // Only a null from the inherited language lookup falls back to the stored name;
	  // getDescription(String) below applies the same rule to the description.
	  String retValue = getNameByLanguage(languageExt);

	  if(retValue == null){
	    retValue = this.name;
	  }
	  return retValue;
	}

	public String getDescription(String languageExt)
	{
	  String retValue = getDescriptionByLanguage(languageExt);

	  if(retValue == null){
	    retValue = this.description;
	  }
	  return retValue;
	}

}
