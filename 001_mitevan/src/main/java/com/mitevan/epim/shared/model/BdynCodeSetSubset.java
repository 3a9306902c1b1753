/*
 * Holds one record's data attaching a code string to a BdynAssocAttrMap, the parent whose
 * bdynCodeSetSubsets set holds such records. It has no child sets, and its identity rests on
 * dynCodeSetSubsetId alone, read by toString, keyEquals and hashCode and set by no constructor.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * BdynCodeSetSubset entity.
 */
public class BdynCodeSetSubset  extends BaseValueObject implements Serializable {


    // Fields

     public static final String ENTITY_NAME = "BdynCodeSetSubset";



	 public static final String ATTRIBUTE_dynCodeSetSubsetId = "dynCodeSetSubsetId";



	 public static final String PRIMARY_KEY_COLUMN = "dynCodeSetSubsetId";



	 private Long dynCodeSetSubsetId;



	 public static final String ATTRIBUTE_bdynAssocAttrMap = "bdynAssocAttrMap";



	 private BdynAssocAttrMap bdynAssocAttrMap;



	 public static final String ATTRIBUTE_codeSetDetailCode = "codeSetDetailCode";



	 private String codeSetDetailCode;










    // Constructors



    /** default constructor */

    public BdynCodeSetSubset() {

    }



	/** minimal constructor */

    public BdynCodeSetSubset(String codeSetDetailCode) {



        // Leaves the parent reference null until setBdynAssocAttrMap is called.
        this.codeSetDetailCode = codeSetDetailCode;



    }



    public BdynCodeSetSubset(BdynAssocAttrMap bdynAssocAttrMap, String codeSetDetailCode) {

        // Only this side of the link is set; the parent's bdynCodeSetSubsets set is not touched.
        this.bdynAssocAttrMap = bdynAssocAttrMap;

        this.codeSetDetailCode = codeSetDetailCode;

    }





    // Property accessors



    public Long getDynCodeSetSubsetId() {

        return this.dynCodeSetSubsetId;

    }



    public void setDynCodeSetSubsetId(Long dynCodeSetSubsetId) {

        this.dynCodeSetSubsetId = dynCodeSetSubsetId;

    }



    public String toString() {

        return new ToStringBuilder(this)

            .append("dynCodeSetSubsetId", getDynCodeSetSubsetId())

            .toString();

    }



       /**
        * Two records with null keys count as equal, and any other type or null gives false.
        */
       public boolean keyEquals(Object other) {

        if ( !(other instanceof BdynCodeSetSubset) ) return false;

        BdynCodeSetSubset castOther = (BdynCodeSetSubset) other;

        return new EqualsBuilder()

            .append(this.getDynCodeSetSubsetId(), castOther.getDynCodeSetSubsetId())

            .isEquals();

    }



    /**
     * Uses the key alone, so every record with no key hashes alike and the key must stay fixed
     * while the record is in a hash-based set.
     */
    public int hashCode() {

        return new HashCodeBuilder()

            .append(getDynCodeSetSubsetId())

            .toHashCode();

    }



	public String getEntityName(){

		return ENTITY_NAME;

	}

	/**
	 * Returns 0 when the key is null.
	 */
	public long getPrimaryKeyValue(){

		if(dynCodeSetSubsetId != null)

			return dynCodeSetSubsetId;

		else

			return 0;

	}

	public String getUUIDValue(){

		return uuid;

	}

	public String getPrimaryKeyName(){

		return PRIMARY_KEY_COLUMN;

	}

	/**
	 * "dynCodeSetSubsetId" gives DYN_CODE_SET_SUBSET_ID: the first letter and later lower-case
	 * letters are upper-cased, each later capital gets an underscore first, and other characters
	 * are dropped.
	 */
	public String getSQLPrimaryKeyName(){

		String retString = "";

		String priKeyCol = PRIMARY_KEY_COLUMN;

		for(int index=0; index<priKeyCol.length(); index++)

		{

			char chr = priKeyCol.charAt(index);

			Character c = new Character(chr);

			if(index==0)

				retString = retString + c.toString().toUpperCase();

			else if(Character.isLowerCase(chr))

				retString = retString + c.toString().toUpperCase();

			else

				if(Character.isUpperCase(chr))

					retString = retString + "_" + c.toString().toUpperCase();

		}

		return retString;

	}

	// value object references

	public BdynAssocAttrMap getBdynAssocAttrMap(){

        return bdynAssocAttrMap;

    }

    public void setBdynAssocAttrMap(BdynAssocAttrMap bdynAssocAttrMap){

        // Changing the parent here does not remove the record from the old parent's set or add it
        // to the new one's.
        this.bdynAssocAttrMap = bdynAssocAttrMap;

    }



	public String getCodeSetDetailCode(){

        return codeSetDetailCode;

    }

    public void setCodeSetDetailCode(String codeSetDetailCode){

        this.codeSetDetailCode = codeSetDetailCode;

    }



}
