/*
 * Holds one record's data tying a BcodeSet and a Bprofile together under a name and description,
 * with two Long values and two child sets of BdynAssocAttrMap and BformatAttr. Identity rests on
 * dynAssocId alone, which toString, keyEquals and hashCode read and which no constructor sets. The
 * name and description can also be read per language, falling back to the stored fields.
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
 * BdynAssoc entity.
 */
public class BdynAssoc  extends BaseValueObject implements Serializable {


    // Fields

     public static final String ENTITY_NAME = "BdynAssoc";



	 public static final String ATTRIBUTE_dynAssocId = "dynAssocId" ;



	 /**
	  * Holds the key's property name; getSQLPrimaryKeyName turns it into DYN_ASSOC_ID.
	  */
	 public static final String PRIMARY_KEY_COLUMN = "dynAssocId";



	 private Long dynAssocId;



	 public static final String ATTRIBUTE_bcodeSet = "bcodeSet" ;



	 private BcodeSet bcodeSet;



	 public static final String ATTRIBUTE_bprofile = "bprofile" ;



	 private Bprofile bprofile;



	 public static final String ATTRIBUTE_name = "name" ;



	 private String name;



	 public static final String ATTRIBUTE_description = "description" ;



	 private String description;



	 public static final String ATTRIBUTE_inheritInd = "inheritInd" ;



	 private Long inheritInd;



	 public static final String ATTRIBUTE_dynAssocIdSyncFrom = "dynAssocIdSyncFrom" ;



	 private Long dynAssocIdSyncFrom;



	 public static final String ATTRIBUTE_bdynAssocAttrMaps = "bdynAssocAttrMaps" ;



	 /**
	  * Starts empty so a default-constructed instance returns a non-null set; each
	  * BdynAssocAttrMap in it also holds its own bdynAssoc reference, which nothing here sets.
	  */
	 private Set<BdynAssocAttrMap> bdynAssocAttrMaps = new HashSet<BdynAssocAttrMap>(0);



	 public static final String ATTRIBUTE_bformatAttrs = "bformatAttrs" ;



	 private Set<BformatAttr> bformatAttrs = new HashSet<BformatAttr>(0);




    // Constructors

    /** default constructor */
    public BdynAssoc() {
    }

	/** full constructor */
    public BdynAssoc(BcodeSet bcodeSet, Bprofile bprofile, String name, String description, Long inheritInd, Long dynAssocIdSyncFrom, Set<BdynAssocAttrMap> bdynAssocAttrMaps, Set<BformatAttr> bformatAttrs) {
        this.bcodeSet = bcodeSet;
        this.bprofile = bprofile;
        this.name = name;
        this.description = description;
        this.inheritInd = inheritInd;
        this.dynAssocIdSyncFrom = dynAssocIdSyncFrom;
        this.bdynAssocAttrMaps = bdynAssocAttrMaps;
        // Both sets are stored by reference, so later changes to the caller's sets show here, and
        // a null argument leaves the matching getter returning null.
        this.bformatAttrs = bformatAttrs;

    }


    // Property accessors

    public Long getDynAssocId() {
        return this.dynAssocId;
    }

    public void setDynAssocId(Long dynAssocId) {
        this.dynAssocId = dynAssocId;
    }

    public String toString() {
        return new ToStringBuilder(this)
            .append("dynAssocId", getDynAssocId())
            .toString();
    }

       /**
        * Compares keys only; two instances with null keys count as equal, and an argument of any
        * other type, or null, gives false.
        */
       public boolean keyEquals(Object other) {
        if ( !(other instanceof BdynAssoc) ) return false;
        BdynAssoc castOther = (BdynAssoc) other;
        return new EqualsBuilder()
            .append(this.getDynAssocId(), castOther.getDynAssocId())
            .isEquals();
    }

    /**
     * Depends on the key alone, so the key must not change while the object sits in a hash-based
     * set, or lookups will miss it.
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getDynAssocId())
            .toHashCode();
    }


	public String getEntityName(){

		return ENTITY_NAME;

	}


	/**
	 * Unboxes the key, returning 0 when none is set.
	 */
	public long getPrimaryKeyValue(){


		if(dynAssocId != null)

			return dynAssocId;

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
	 * Upper-cases the first character, upper-cases later lower-case letters and puts an underscore
	 * before later upper-case ones; "dynAssocId" gives DYN, _ASSOC, _ID, that is DYN_ASSOC_ID.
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



	public BcodeSet getBcodeSet(){



        return bcodeSet;



    }



    public void setBcodeSet(BcodeSet bcodeSet){



        this.bcodeSet = bcodeSet;



    }






	public Bprofile getBprofile(){



        return bprofile;



    }



    public void setBprofile(Bprofile bprofile){



        this.bprofile = bprofile;



    }






	public String getName(){



        return name;



    }



    public void setName(String name){



        this.name = name;



    }








	public String getDescription(){



        return description;



    }



    public void setDescription(String description){



        this.description = description;



    }








	public Long getInheritInd(){



        return inheritInd;



    }



    public void setInheritInd(Long inheritInd){



        this.inheritInd = inheritInd;



    }








	public Long getDynAssocIdSyncFrom(){



        return dynAssocIdSyncFrom;



    }



    public void setDynAssocIdSyncFrom(Long dynAssocIdSyncFrom){



        this.dynAssocIdSyncFrom = dynAssocIdSyncFrom;



    }






	// value object collections



	public Set<BdynAssocAttrMap> getBdynAssocAttrMaps(){



        // Returns the live set, not a copy.
        return bdynAssocAttrMaps;



    }



    public void setBdynAssocAttrMaps(Set<BdynAssocAttrMap> bdynAssocAttrMaps){



        this.bdynAssocAttrMaps = bdynAssocAttrMaps;



    }



	public Set<BformatAttr> getBformatAttrs(){



        return bformatAttrs;



    }



    public void setBformatAttrs(Set<BformatAttr> bformatAttrs){



        this.bformatAttrs = bformatAttrs;



    }

	/**
	 * Asks the inherited getNameByLanguage for the text in the given language and uses the name
	 * field only when that returns null, so an empty string from the lookup is returned as it is.
	 */
	public String getName(String languageExt){



        String retValue = getNameByLanguage(languageExt);

		if(retValue == null)

		retValue = this.name;



		return retValue;



    }








	/**
	 * Same fallback as getName(String): a null per-language description is replaced by the
	 * description field, which may itself be null.
	 */
	public String getDescription(String languageExt){



        String retValue = getDescriptionByLanguage(languageExt);

		if(retValue == null)

		retValue = this.description;



		return retValue;



    }







}
