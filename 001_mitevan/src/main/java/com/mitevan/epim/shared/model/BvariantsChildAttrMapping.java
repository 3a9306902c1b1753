/*
 * Holds a persistent record that ties a BformatAttr within a BmasterRepository to a mapping
 * formula kept as a plain string. Identity is variantsChildAttrMappingId alone: keyEquals,
 * hashCode, toString and getPrimaryKeyValue read only it, and no constructor sets it.
 * getSQLPrimaryKeyName derives VARIANTS_CHILD_ATTR_MAPPING_ID from PRIMARY_KEY_COLUMN.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("serial")

public class BvariantsChildAttrMapping extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "BvariantsChildAttrMapping";

    public static final String ATTRIBUTE_variantsChildAttrMappingId = "variantsChildAttrMappingId";

    public static final String PRIMARY_KEY_COLUMN = "variantsChildAttrMappingId";

    /**
     * Null until setVariantsChildAttrMappingId is called; meanwhile getPrimaryKeyValue returns 0.
     */
    private Long variantsChildAttrMappingId;

    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

    private BmasterRepository bmasterRepository;

    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";

    private BformatAttr bformatAttr;

    public static final String ATTRIBUTE_mappingFormula = "mappingFormula";

    private String mappingFormula;


    /**
     * Default Empty Constructor for class BvariantsChildAttrMapping
    */
    public BvariantsChildAttrMapping () {
		// Leaves all fields null.
		super();
    }

    /**
     * Constructor for required fields for class BvariantsChildAttrMapping
    */
    public BvariantsChildAttrMapping (
        BmasterRepository bmasterRepository             
,        BformatAttr bformatAttr             
,        String mappingFormula     
    )
    {
		
        // Stores the three data fields as given, with no null checks. The id stays null.
        this.bmasterRepository = bmasterRepository;
        this.bformatAttr = bformatAttr;
        this.mappingFormula = mappingFormula;
    }

    public Long getVariantsChildAttrMappingId () {
        return this.variantsChildAttrMappingId;
    }

    public void setVariantsChildAttrMappingId (Long variantsChildAttrMappingId) {
        this.variantsChildAttrMappingId = variantsChildAttrMappingId;
    }

    @Override
    public String toString () {
        return new ToStringBuilder(this)
            .append("variantsChildAttrMappingId", getVariantsChildAttrMappingId())
            .toString();
    }

    
    /**
     * Compares key attributes.
     */
    public boolean keyEquals(Object o) {
        if (!(o instanceof BvariantsChildAttrMapping))  {            
            return false;
        }
    	BvariantsChildAttrMapping castOther = (BvariantsChildAttrMapping) o; 
        // Compares ids only; both null counts as equal, and a null or other-type argument fails
        // the instanceof test.
        return new EqualsBuilder()
            .append(this.getVariantsChildAttrMappingId(), castOther.getVariantsChildAttrMappingId())
            .isEquals();
    }
    
    /**
     * Hash code of the key attributes.
     */
    @Override
    public int hashCode() {
        // The hash comes from the id alone, so the id must not change while the object is held in
        // a hash-based collection.
        return new HashCodeBuilder()
            .append(getVariantsChildAttrMappingId())
            .toHashCode();
    }
    
    /**
     * Return Simple Class Name for this Business Object
     */
    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }      

    /**
     * Return Primary Key Value of the Business Object
     */
    @Override
    public long getPrimaryKeyValue() {
      // The null check avoids unboxing a null Long; a record without an id reports 0.
      if(variantsChildAttrMappingId != null){
         return variantsChildAttrMappingId;
      }
      return 0;
    }    
    
    /**
     * Return UUID Value of the Business Object
     */
    @Override
    public String getUUIDValue() {
        // uuid is not declared here, so this returns the field inherited from the superclass
        // chain.
        return uuid;
    }      

    /**
     * Return Attribute Name of the Primary Key of the Business Object
     */
    @Override
    public String getPrimaryKeyName() {
         return PRIMARY_KEY_COLUMN;
    }      
    
    /**
     * Return SQL Attribute Name of the Primary Key of the Business Object
     */
     @Override
    public String getSQLPrimaryKeyName() {
        //swaps mixed case to upper case with underscore delimiter
        String retString = "";
        // Each later upper-case letter gains a leading underscore and every letter is upper-cased.
        // variantsChildAttrMappingId becomes VARIANTS_CHILD_ATTR_MAPPING_ID.
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for(int index = 0; index < priKeyCol.length(); index ++){
            char chr = priKeyCol.charAt(index);
            Character c = new Character(chr);
            if(index == 0)
                retString += c.toString().toUpperCase();
            else if(Character.isLowerCase(chr))
                retString += c.toString().toUpperCase();
            else if(Character.isUpperCase(chr))
                retString += "_" + c.toString().toUpperCase();
        }

         return retString;
    }    

     public BmasterRepository getBmasterRepository () {
        return this.bmasterRepository;
     }

     public void setBmasterRepository (BmasterRepository bmasterRepository ) {
        this.bmasterRepository = bmasterRepository;
    }    

     public BformatAttr getBformatAttr () {
        return this.bformatAttr;
     }

     public void setBformatAttr (BformatAttr bformatAttr ) {
        this.bformatAttr = bformatAttr;
    }    

     public String getMappingFormula () {
        return this.mappingFormula;
     }

     /**
      * The formula is stored as an opaque string; nothing here parses or checks it.
      */
     public void setMappingFormula (String mappingFormula ) {
        this.mappingFormula = mappingFormula;
    }    


}
