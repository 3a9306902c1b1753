/*
 * Holds a link record keyed by roleGroupId that pairs one Brole with one Bgroup. keyEquals,
 * hashCode, toString and getPrimaryKeyValue read only roleGroupId. Two links holding the same role
 * and group but different ids are therefore not key-equal, while two links with no id yet are.
 * getSQLPrimaryKeyName derives ROLE_GROUP_ID from PRIMARY_KEY_COLUMN, and the accessors store and
 * return the two references unchanged.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BroleGroup extends BaseValueObject implements java.io.Serializable
{
		public final static String ENTITY_NAME = "BroleGroup";
	

	//=================Constants for table column names =====================


	  public final static String ATTRIBUTE_roleGroupId = "roleGroupId";		

	  public final static String PRIMARY_KEY_COLUMN = "roleGroupId";		
		/**
		 * Neither constructor sets this, so it stays null until setRoleGroupId; meanwhile
		 * getPrimaryKeyValue gives 0.
		 */
		private Long  roleGroupId;

	

	  public final static String ATTRIBUTE_brole = "brole";		
		private Brole brole;

	

	  public final static String ATTRIBUTE_bgroup = "bgroup";		
		private Bgroup bgroup;




    /**
     * Simple constructor for relationships
     */
    public BroleGroup()
    {
    }


    /**
     * Full constructor
     */
    public BroleGroup(Brole brole, Bgroup bgroup)
    {
        // Stores the two references exactly as given, with no check that either is non-null.
        this.brole = brole;
        this.bgroup = bgroup;
    }


	//=================Accessors for the fields =====================

    public Long getRoleGroupId()
    {
        return this.roleGroupId;
    }
    
    public void setRoleGroupId(Long roleGroupId)
    {
        this.roleGroupId = roleGroupId;
    }

    public String toString()
    {
        return new ToStringBuilder(this).append("roleGroupId", getRoleGroupId()).toString();
    }
    
    /**
     * Compare key properties of the Object
     */
    public boolean keyEquals(Object other)
    {
        if ( !(other instanceof BroleGroup) )
        {
            return false;
        }
        BroleGroup castOther = (BroleGroup) other;
        // Compares ids only, so the Brole and Bgroup references are ignored and two links with
        // null ids match.
        return new EqualsBuilder().append(getRoleGroupId(), castOther.getRoleGroupId()).isEquals();
    }

    public int hashCode()
    {
        // Hashes only the id, so the hash agrees with keyEquals and changes once an id is set.
        return new HashCodeBuilder().append(getRoleGroupId()).toHashCode();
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
        if(roleGroupId != null)
            return roleGroupId.longValue();
        else
            return 0;
    }

    /**
     * Return the UUID value
     */
    public String getUUIDValue()
    {
        // No uuid field is declared here, so this returns the one inherited from BaseValueObject.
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




    public Brole getBrole()
    {
        return this.brole;
    }
    
    public void setBrole(Brole brole)
    {
        this.brole = brole;
    }

    public Bgroup getBgroup()
    {
        return this.bgroup;
    }
    
    public void setBgroup(Bgroup bgroup)
    {
        this.bgroup = bgroup;
    }

}
