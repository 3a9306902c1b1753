/*
 * Holds a persistent record that ties a Brule, a BformatAttr and a BmasterRepository to an item
 * id, a last-execution Timestamp and a Long result. Identity is validationHistoryId alone:
 * keyEquals, hashCode, toString and getPrimaryKeyValue read only it, and neither constructor sets
 * it. getSQLPrimaryKeyName turns PRIMARY_KEY_COLUMN into VALIDATION_HISTORY_ID.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

@SuppressWarnings("serial")

public class BvalidationHistory extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "BvalidationHistory";

    public static final String ATTRIBUTE_validationHistoryId = "validationHistoryId";

    public static final String PRIMARY_KEY_COLUMN = "validationHistoryId";

    /**
     * Set only through setValidationHistoryId. Until then getPrimaryKeyValue gives 0 and keyEquals
     * matches any other instance without an id.
     */
    private Long validationHistoryId;

    public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

    private BmasterRepository bmasterRepository;

    public static final String ATTRIBUTE_brule = "brule";

    private Brule brule;

    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";

    private BformatAttr bformatAttr;

    public static final String ATTRIBUTE_itemId = "itemId";

    private Long itemId;

    public static final String ATTRIBUTE_lastExecutionDate = "lastExecutionDate";

    private Timestamp lastExecutionDate;

    public static final String ATTRIBUTE_result = "result";

    private Long result;


    /**
     * Default Empty Constructor for class BvalidationHistory
    */
    public BvalidationHistory () {
		// Leaves every field null, including the id.
		super();
    }

    
    /**
     * Full Constructor for class BvalidationHistory
    */
    public BvalidationHistory (
        BmasterRepository bmasterRepository   
,        Brule brule   
,        BformatAttr bformatAttr   
,        Long itemId            
,        Timestamp lastExecutionDate            
,        Long result    
    )
    {
		
        // Takes every data field but the id. Arguments are stored as given, null included.
        this.bmasterRepository = bmasterRepository;
        this.brule = brule;
        this.bformatAttr = bformatAttr;
        this.itemId = itemId;
        // The Timestamp reference is stored, not copied. Timestamp is mutable, so a caller that
        // changes it later also changes this record.
        this.lastExecutionDate = lastExecutionDate;
        this.result = result;
    }

    public Long getValidationHistoryId () {
        return this.validationHistoryId;
    }

    public void setValidationHistoryId (Long validationHistoryId) {
        this.validationHistoryId = validationHistoryId;
    }

    @Override
    public String toString () {
        return new ToStringBuilder(this)
            .append("validationHistoryId", getValidationHistoryId())
            .toString();
    }

    
    /**
     * Compares key attributes.
     */
    public boolean keyEquals(Object o) {
        if (!(o instanceof BvalidationHistory))  {            
            return false;
        }
    	BvalidationHistory castOther = (BvalidationHistory) o; 
        // Two null ids count as equal; a null or other-type argument returns false at the
        // instanceof check.
        return new EqualsBuilder()
            .append(this.getValidationHistoryId(), castOther.getValidationHistoryId())
            .isEquals();
    }
    
    /**
     * Hash code of the key attributes.
     */
    @Override
    public int hashCode() {
        // Only the id feeds the hash. Setting the id after the object is placed in a hash-based
        // collection leaves the entry unreachable.
        return new HashCodeBuilder()
            .append(getValidationHistoryId())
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
      // Guards the unboxing of a null Long and returns 0 when no id is set.
      if(validationHistoryId != null){
         return validationHistoryId;
      }
      return 0;
    }    
    
    /**
     * Return UUID Value of the Business Object
     */
    @Override
    public String getUUIDValue() {
        // uuid is not declared in this class, so this returns the field inherited from the
        // superclass chain.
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
        // Upper-cases each letter and puts an underscore before every upper-case letter after the
        // first. validationHistoryId becomes VALIDATION_HISTORY_ID; later digits or underscores
        // would be dropped.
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

     public Brule getBrule () {
        return this.brule;
     }

     public void setBrule (Brule brule ) {
        this.brule = brule;
    }    

     public BformatAttr getBformatAttr () {
        return this.bformatAttr;
     }

     public void setBformatAttr (BformatAttr bformatAttr ) {
        this.bformatAttr = bformatAttr;
    }    

     public Long getItemId () {
        return this.itemId;
     }

     public void setItemId (Long itemId ) {
        this.itemId = itemId;
    }    

     public Timestamp getLastExecutionDate () {
        return this.lastExecutionDate;
     }

     /**
      * Stores the given Timestamp without copying it.
      */
     public void setLastExecutionDate (Timestamp lastExecutionDate ) {
        this.lastExecutionDate = lastExecutionDate;
    }    

     public Long getResult () {
        return this.result;
     }

     public void setResult (Long result ) {
        this.result = result;
    }    


}
