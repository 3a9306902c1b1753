/*
 * Holds one auto-create record as a serializable value object on BaseValueObject. It links a
 * BsavedSet, a BmasterRepository and a BcodeSet, with a typeInd indicator. Identity rests on
 * codeSetAutoCreateId, which toString, keyEquals, hashCode and getPrimaryKeyValue read alone.
 * getSQLPrimaryKeyName converts PRIMARY_KEY_COLUMN to "CODE_SET_AUTO_CREATE_ID".
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BcodeSetAutoCreate
    extends BaseValueObject
    implements Serializable
{


     // Static constants
     public static final String ENTITY_NAME                = "BcodeSetAutoCreate";
     public static final String ATTRIBUTE_codeSetAutoCreateId  = "codeSetAutoCreateId";
     public static final String PRIMARY_KEY_COLUMN         = "codeSetAutoCreateId";

     // fields
     private Long codeSetAutoCreateId;
     public static final String ATTRIBUTE_bsavedSet            = "bsavedSet";
     private BsavedSet bsavedSet;
     public static final String ATTRIBUTE_bmasterRepository     = "bmasterRepository";
     private BmasterRepository bmasterRepository;
     public static final String ATTRIBUTE_bcodeSet              = "bcodeSet";
     private BcodeSet bcodeSet;
     public static final String ATTRIBUTE_typeInd               = "typeInd";
     private Long typeInd;

    /**
     *     Default Constructor
     */
    public BcodeSetAutoCreate()
    {
    }




    /**
     *     Full constructor
     */
    public BcodeSetAutoCreate(BsavedSet bsavedSet, BmasterRepository bmasterRepository, BcodeSet bcodeSet, Long typeInd)
    {
        // Sets the three references and typeInd but not the id, which stays null until
        // setCodeSetAutoCreateId is called.
        this.bsavedSet = bsavedSet;
        this.bmasterRepository = bmasterRepository;
        // BcodeSet keeps its own bcodeSetAutoCreates set, and nothing here adds this object to it.
        // A caller linking the two must update both sides.
        this.bcodeSet = bcodeSet;
        this.typeInd = typeInd;
    }



    public Long getCodeSetAutoCreateId()
    {
        return this.codeSetAutoCreateId;
    }



    public void setCodeSetAutoCreateId(Long codeSetAutoCreateId)
    {
        this.codeSetAutoCreateId = codeSetAutoCreateId;
    }


    public String toString()
    {
        return new ToStringBuilder(this).append("codeSetAutoCreateId", getCodeSetAutoCreateId()).toString();
    }



    public boolean keyEquals(Object other)
    {
        if ((other instanceof BcodeSetAutoCreate) == false)
            return false;
        BcodeSetAutoCreate castOther = (BcodeSetAutoCreate) other;
        // Compares ids only. Two instances that both have a null id are equal here, even when they
        // point at different code sets.
        return new EqualsBuilder().append(getCodeSetAutoCreateId(), castOther.getCodeSetAutoCreateId()).isEquals();
    }


    public int hashCode()
    {
        // The hash depends only on the id, so assigning the id after putting the object in a
        // HashSet changes its hash while it sits there.
        return new HashCodeBuilder().append(getCodeSetAutoCreateId()).toHashCode();
    }


    public String getEntityName()
    {
        return ENTITY_NAME;
    }


    public long getPrimaryKeyValue()
    {
        // Returns 0 while the id is unassigned.
        if (codeSetAutoCreateId != null)
            return codeSetAutoCreateId.longValue();
        else
            return 0;
    }


    public String getUUIDValue()
    {
        return uuid;
    }


    public String getPrimaryKeyName()
    {
        return PRIMARY_KEY_COLUMN;
    }


    public String getSQLPrimaryKeyName()
    {
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;

        // Same conversion as in BcodeSet: "codeSetAutoCreateId" becomes "CODE_SET_AUTO_CREATE_ID".
        // Each capital after the first character gains a leading underscore.
        for ( int index = 0; index < priKeyCol.length(); index++ )
        {
            char chr = priKeyCol.charAt( index );
            Character c = new Character( chr );
            if ( index == 0 )
            {
                retString = retString + c.toString().toUpperCase();
            }
            else if ( Character.isLowerCase( chr ) )
            {
                retString = retString + c.toString().toUpperCase();
            }
            else if ( Character.isUpperCase( chr ) )
            {
                retString = retString + "_" + c.toString().toUpperCase();
            }
        }
        return retString;
    }


    public BsavedSet getBsavedSet()
    {
        return this.bsavedSet;
    }

    public void setBsavedSet(BsavedSet bsavedSet)
    {
        this.bsavedSet = bsavedSet;
    }

    public BmasterRepository getBmasterRepository()
    {
        return this.bmasterRepository;
    }


    public void setBmasterRepository(BmasterRepository bmasterRepository)
    {
        this.bmasterRepository = bmasterRepository;
    }


    public BcodeSet getBcodeSet()
    {
        return this.bcodeSet;
    }



    public void setBcodeSet(BcodeSet bcodeSet)
    {
        this.bcodeSet = bcodeSet;
    }


    public Long getTypeInd()
    {
        return this.typeInd;
    }



    public void setTypeInd(Long typeInd)
    {
        this.typeInd = typeInd;
    }




}
