/*
 * Holds one record's data linking a BdynAssoc to a BformatAttr and a Battr, with a code string and
 * two child sets of BdaamSequence and BdynCodeSetSubset. It sits between BdynAssoc, whose
 * bdynAssocAttrMaps set holds such records, and BdynCodeSetSubset, whose records point back here.
 * Identity rests on dynAssocAttrMapId alone, used by toString, keyEquals and hashCode and left
 * null by both constructors.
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
 * BdynAssocAttrMap entity.
 */
public class BdynAssocAttrMap  extends BaseValueObject implements Serializable {


    // Fields

     public static final String ENTITY_NAME = "BdynAssocAttrMap";



	 public static final String ATTRIBUTE_dynAssocAttrMapId = "dynAssocAttrMapId";



	 public static final String PRIMARY_KEY_COLUMN = "dynAssocAttrMapId";



	 private Long dynAssocAttrMapId;



	 public static final String ATTRIBUTE_bdynAssoc = "bdynAssoc";



	 /**
	  * Setting this reference does not add the record to the BdynAssoc's own set; the two sides
	  * are separate fields and must be updated one by one to agree.
	  */
	 private BdynAssoc bdynAssoc;



	 public static final String ATTRIBUTE_bformatAttr = "bformatAttr";



	 private BformatAttr bformatAttr;



	 public static final String ATTRIBUTE_battr = "battr";



	 private Battr battr;



	 public static final String ATTRIBUTE_codeSetDetailCode = "codeSetDetailCode";



	 /**
	  * Kept as plain text, not as a reference to another entity.
	  */
	 private String codeSetDetailCode;



	 public static final String ATTRIBUTE_bdaamSequences = "bdaamSequences";



	 private Set<BdaamSequence> bdaamSequences = new HashSet<BdaamSequence>(0);



	 public static final String ATTRIBUTE_bdynCodeSetSubsets = "bdynCodeSetSubsets";



	 /**
	  * Starts empty; each BdynCodeSetSubset placed here has its own back-reference, which nothing
	  * in this class sets.
	  */
	 private Set<BdynCodeSetSubset> bdynCodeSetSubsets = new HashSet<BdynCodeSetSubset>(0);




    // Constructors

    /** default constructor */
    public BdynAssocAttrMap() {
    }

	/** full constructor */
    public BdynAssocAttrMap(BdynAssoc bdynAssoc, BformatAttr bformatAttr, Battr battr, String codeSetDetailCode, Set<BdaamSequence> bdaamSequences, Set<BdynCodeSetSubset> bdynCodeSetSubsets) {
        this.bdynAssoc = bdynAssoc;
        this.bformatAttr = bformatAttr;
        this.battr = battr;
        this.codeSetDetailCode = codeSetDetailCode;
        this.bdaamSequences = bdaamSequences;
        // The sets are kept by reference, and a null argument leaves its getter returning null.
        this.bdynCodeSetSubsets = bdynCodeSetSubsets;

    }


    // Property accessors

    public Long getDynAssocAttrMapId() {
        return this.dynAssocAttrMapId;
    }

    public void setDynAssocAttrMapId(Long dynAssocAttrMapId) {
        this.dynAssocAttrMapId = dynAssocAttrMapId;
    }

    public String toString() {
        return new ToStringBuilder(this)
            .append("dynAssocAttrMapId", getDynAssocAttrMapId())
            .toString();
    }

       /**
        * Only keys are compared, so two records with null keys match even if every other field
        * differs.
        */
       public boolean keyEquals(Object other) {
        if ( !(other instanceof BdynAssocAttrMap) ) return false;
        BdynAssocAttrMap castOther = (BdynAssocAttrMap) other;
        return new EqualsBuilder()
            .append(this.getDynAssocAttrMapId(), castOther.getDynAssocAttrMapId())
            .isEquals();
    }

    /**
     * Built from the key alone, so changing the key while the record is in a hash-based set hides
     * it from lookups there.
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getDynAssocAttrMapId())
            .toHashCode();
    }


	public String getEntityName(){

		return ENTITY_NAME;

	}


	/**
	 * A null key is reported as 0.
	 */
	public long getPrimaryKeyValue(){


		if(dynAssocAttrMapId != null)

			return dynAssocAttrMapId;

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
	 * "dynAssocAttrMapId" becomes DYN_ASSOC_ATTR_MAP_ID: each later upper-case letter gets an
	 * underscore before it, every letter is upper-cased, and characters that are neither case are
	 * dropped.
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



	public BdynAssoc getBdynAssoc(){



        return bdynAssoc;



    }



    public void setBdynAssoc(BdynAssoc bdynAssoc){



        this.bdynAssoc = bdynAssoc;



    }






	public BformatAttr getBformatAttr(){



        return bformatAttr;



    }



    public void setBformatAttr(BformatAttr bformatAttr){



        this.bformatAttr = bformatAttr;



    }






	public Battr getBattr(){



        return battr;



    }



    public void setBattr(Battr battr){



        this.battr = battr;



    }






	public String getCodeSetDetailCode(){



        return codeSetDetailCode;



    }



    public void setCodeSetDetailCode(String codeSetDetailCode){



        this.codeSetDetailCode = codeSetDetailCode;



    }






	// value object collections



	public Set<BdaamSequence> getBdaamSequences(){



        // Returns the live set, so edits through it change this record.
        return bdaamSequences;



    }



    public void setBdaamSequences(Set<BdaamSequence> bdaamSequences){



        this.bdaamSequences = bdaamSequences;



    }



	public Set<BdynCodeSetSubset> getBdynCodeSetSubsets(){



        return bdynCodeSetSubsets;



    }



    /**
     * Replaces the set reference without copying.
     */
    public void setBdynCodeSetSubsets(Set<BdynCodeSetSubset> bdynCodeSetSubsets){



        this.bdynCodeSetSubsets = bdynCodeSetSubsets;



    }






}
