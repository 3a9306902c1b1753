/*
 * Holds a link record keyed by rolePermissionId that pairs one Brole with one Bpermission.
 * keyEquals, hashCode, toString and getPrimaryKeyValue read only rolePermissionId, so the role and
 * permission references take no part in identity. getSQLPrimaryKeyName derives ROLE_PERMISSION_ID
 * from PRIMARY_KEY_COLUMN. The remaining accessors store and return the two references unchanged,
 * with no null checks.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BrolePermission extends BaseValueObject implements java.io.Serializable
{
		public final static String ENTITY_NAME = "BrolePermission";
	

	//=================Constants for table column names =====================


	  public final static String ATTRIBUTE_rolePermissionId = "rolePermissionId";		

	  public final static String PRIMARY_KEY_COLUMN = "rolePermissionId";		
		/**
		 * Neither constructor sets this, so it stays null until setRolePermissionId, and
		 * getPrimaryKeyValue reports 0 while it is null.
		 */
		private Long  rolePermissionId;

	

	  public final static String ATTRIBUTE_brole = "brole";		
		private Brole brole;

	

	  public final static String ATTRIBUTE_bpermission = "bpermission";		
		private Bpermission bpermission;




    /**
     * Simple constructor for relationships
     */
    public BrolePermission()
    {
    }


    /**
     * Full constructor
     */
    public BrolePermission(Brole brole, Bpermission bpermission)
    {
        // Keeps both references as passed; either may be null.
        this.brole = brole;
        this.bpermission = bpermission;
    }


	//=================Accessors for the fields =====================

    public Long getRolePermissionId()
    {
        return this.rolePermissionId;
    }
    
    public void setRolePermissionId(Long rolePermissionId)
    {
        this.rolePermissionId = rolePermissionId;
    }

    public String toString()
    {
        return new ToStringBuilder(this).append("rolePermissionId", getRolePermissionId()).toString();
    }
    
    /**
     * Compare key properties of the Object
     */
    public boolean keyEquals(Object other)
    {
        if ( !(other instanceof BrolePermission) )
        {
            return false;
        }
        BrolePermission castOther = (BrolePermission) other;
        // Matches on ids alone, so two unsaved links with null ids are equal even when they point
        // at different roles or permissions.
        return new EqualsBuilder().append(getRolePermissionId(), castOther.getRolePermissionId()).isEquals();
    }

    public int hashCode()
    {
        // Hashes only the id, keeping the hash consistent with keyEquals; it changes once an id is
        // assigned.
        return new HashCodeBuilder().append(getRolePermissionId()).toHashCode();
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
        // A null id is reported as 0 rather than being unboxed.
        if(rolePermissionId != null)
            return rolePermissionId.longValue();
        else
            return 0;
    }

    /**
     * Return the UUID value
     */
    public String getUUIDValue()
    {
        // This class declares no uuid field, so the value comes from the uuid inherited from
        // BaseValueObject.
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

    public Bpermission getBpermission()
    {
        return this.bpermission;
    }
    
    public void setBpermission(Bpermission bpermission)
    {
        this.bpermission = bpermission;
    }

}
