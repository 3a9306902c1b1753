/*
 * Holds one record's data as a serializable value object: a Long key, a BstyleMap reference,
 * descriptive strings, several Long values and a set of BpubMappingDetail children. Each property
 * has an ATTRIBUTE_ constant carrying its name as text. Identity rests on the key alone: toString,
 * keyEquals and hashCode read only designElementId, and three methods expose the key as a number,
 * a property name and an upper-case underscore name. Neither constructor sets the key, so it stays
 * null until setDesignElementId is called.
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
 * BdesignElement entity.
 */
public class BdesignElement  extends BaseValueObject implements Serializable {


    // Fields

     public static final String ENTITY_NAME = "BdesignElement";



	 /**
	  * Each ATTRIBUTE_ constant spells its field's name exactly, so renaming a field means
	  * changing its constant too.
	  */
	 public static final String ATTRIBUTE_designElementId = "designElementId";



	 /**
	  * Holds the key's property name, not a column name; getSQLPrimaryKeyName derives the
	  * column-style form from it.
	  */
	 public static final String PRIMARY_KEY_COLUMN = "designElementId";



	 private Long designElementId;



	 public static final String ATTRIBUTE_bstyleMap = "bstyleMap";



	 private BstyleMap bstyleMap;



	 public static final String ATTRIBUTE_elementType = "elementType";



	 private String elementType;



	 public static final String ATTRIBUTE_elementName = "elementName";



	 private String elementName;



	 public static final String ATTRIBUTE_elementDescription = "elementDescription";



	 private String elementDescription;



	 public static final String ATTRIBUTE_elementSeqNum = "elementSeqNum";



	 private Long elementSeqNum;



	 public static final String ATTRIBUTE_maxRepeatCount = "maxRepeatCount";



	 private Long maxRepeatCount;



	 public static final String ATTRIBUTE_maxIconCount = "maxIconCount";



	 private Long maxIconCount;



	 public static final String ATTRIBUTE_removeFromOutputInd = "removeFromOutputInd";



	 private Long removeFromOutputInd;



	 public static final String ATTRIBUTE_bpubMappingDetails = "bpubMappingDetails";



	 /**
	  * Starts empty so a default-constructed instance returns a non-null set; the full constructor
	  * and the setter replace it with whatever is passed, null included.
	  */
	 private Set<BpubMappingDetail> bpubMappingDetails = new HashSet<BpubMappingDetail>(0);




    // Constructors

    /** default constructor */
    public BdesignElement() {
    }

	/** full constructor */
    public BdesignElement(BstyleMap bstyleMap, String elementType, String elementName, String elementDescription, Long elementSeqNum, Long maxRepeatCount, Long maxIconCount, Long removeFromOutputInd, Set<BpubMappingDetail> bpubMappingDetails) {
        this.bstyleMap = bstyleMap;
        this.elementType = elementType;
        this.elementName = elementName;
        this.elementDescription = elementDescription;
        this.elementSeqNum = elementSeqNum;
        this.maxRepeatCount = maxRepeatCount;
        this.maxIconCount = maxIconCount;
        this.removeFromOutputInd = removeFromOutputInd;
        // The caller's set is stored by reference, not copied, so later changes to it show up
        // here.
        this.bpubMappingDetails = bpubMappingDetails;

    }


    // Property accessors

    public Long getDesignElementId() {
        return this.designElementId;
    }

    public void setDesignElementId(Long designElementId) {
        this.designElementId = designElementId;
    }

    public String toString() {
        return new ToStringBuilder(this)
            .append("designElementId", getDesignElementId())
            .toString();
    }

       /**
        * Two null keys count as equal under EqualsBuilder, so any two instances with no key match;
        * an argument of another type, or null, gives false.
        */
       public boolean keyEquals(Object other) {
        if ( !(other instanceof BdesignElement) ) return false;
        BdesignElement castOther = (BdesignElement) other;
        return new EqualsBuilder()
            .append(this.getDesignElementId(), castOther.getDesignElementId())
            .isEquals();
    }

    /**
     * Every instance with a null key shares one hash, and changing the key while the object is in
     * a hash-based set leaves it in a bucket where lookups miss it.
     */
    public int hashCode() {
        return new HashCodeBuilder()
            .append(getDesignElementId())
            .toHashCode();
    }


	public String getEntityName(){

		return ENTITY_NAME;

	}


	/**
	 * Returns 0 when no key is set, so an instance with no key and one whose key really is 0 look
	 * alike here.
	 */
	public long getPrimaryKeyValue(){


		if(designElementId != null)

			return designElementId;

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
	 * Turns the camelCase property name into upper-case words joined by underscores;
	 * "designElementId" yields D, ESIGN, _E, LEMENT, _I, D, giving DESIGN_ELEMENT_ID.
	 */
	public String getSQLPrimaryKeyName(){

		String retString = "";

		String priKeyCol = PRIMARY_KEY_COLUMN;

		for(int index=0; index<priKeyCol.length(); index++)

		{

			char chr = priKeyCol.charAt(index);

			Character c = new Character(chr);

			// The first character is upper-cased with no underscore; later lower-case letters are
			// upper-cased, upper-case letters get an underscore in front, and anything else, such
			// as a digit, is dropped.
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



	public BstyleMap getBstyleMap(){



        return bstyleMap;



    }



    public void setBstyleMap(BstyleMap bstyleMap){



        this.bstyleMap = bstyleMap;



    }






	public String getElementType(){



        return elementType;



    }



    public void setElementType(String elementType){



        this.elementType = elementType;



    }








	public String getElementName(){



        return elementName;



    }



    public void setElementName(String elementName){



        this.elementName = elementName;



    }








	public String getElementDescription(){



        return elementDescription;



    }



    public void setElementDescription(String elementDescription){



        this.elementDescription = elementDescription;



    }








	public Long getElementSeqNum(){



        return elementSeqNum;



    }



    public void setElementSeqNum(Long elementSeqNum){



        this.elementSeqNum = elementSeqNum;



    }








	public Long getMaxRepeatCount(){



        return maxRepeatCount;



    }



    public void setMaxRepeatCount(Long maxRepeatCount){



        this.maxRepeatCount = maxRepeatCount;



    }








	public Long getMaxIconCount(){



        return maxIconCount;



    }



    public void setMaxIconCount(Long maxIconCount){



        this.maxIconCount = maxIconCount;



    }








	public Long getRemoveFromOutputInd(){



        return removeFromOutputInd;



    }



    public void setRemoveFromOutputInd(Long removeFromOutputInd){



        this.removeFromOutputInd = removeFromOutputInd;



    }






	// value object collections



	public Set<BpubMappingDetail> getBpubMappingDetails(){



        // Returns the live set, so adding or removing through it changes this entity.
        return bpubMappingDetails;



    }



    public void setBpubMappingDetails(Set<BpubMappingDetail> bpubMappingDetails){



        this.bpubMappingDetails = bpubMappingDetails;



    }





}
