/*
 * Represents one attribute-level change inside a pending request detail. It points to its parent
 * BpendingRequestDetail and to a BformatAttr, and carries a pending value and a revert value, each
 * also held as a separate all-languages string, plus a calculation string and a type code. The two
 * object references correspond to the PENDING_REQUEST_DETAIL_ID and FORMAT_ATTR_ID columns named
 * in the SQL constants. Identity, hashing and the derived key column all come from
 * pendingRequestAttrId alone.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpendingRequestAttr extends BaseValueObject implements Serializable
{
   public static final String ENTITY_NAME = "BpendingRequestAttr";

   public static final String ATTRIBUTE_pendingRequestAttrId = "pendingRequestAttrId";    

   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pendingRequestAttrId;

    private Long pendingRequestAttrId;

    public static final String ATTRIBUTE_bpendingRequestDetail = "bpendingRequestDetail";    
    
    /**
     * Parent link; the parent's bpendingRequestAttrs set is a separate field, so setting this does
     * not add the row there.
     */
    private BpendingRequestDetail bpendingRequestDetail;

    public static final String ATTRIBUTE_bformatAttr = "bformatAttr";    
    
    /**
     * Reference stored for the FORMAT_ATTR_ID column; null after the no-argument constructor.
     */
    private BformatAttr bformatAttr;

    public static final String ATTRIBUTE_revertValue = "revertValue";    
    
    private String revertValue;

    public static final String ATTRIBUTE_pendingValue = "pendingValue";    
    
    private String pendingValue;

    public static final String ATTRIBUTE_calculaton = "calculaton";    
    
    private String calculaton;

    public static final String ATTRIBUTE_typeCode = "typeCode";    
    
    private Long typeCode;

    public static final String ATTRIBUTE_pendingValueAllLanguages = "pendingValueAllLanguages";    
    
    /**
     * Neither constructor sets this or revertValueAllLanguages, so only their setters fill them.
     */
    private String pendingValueAllLanguages;

    public static final String ATTRIBUTE_revertValueAllLanguages = "revertValueAllLanguages";    
    
    private String revertValueAllLanguages;




   
   public static final String SQL_ENTITY_NAME = "B_PENDING_REQUEST_ATTR" ;

   public static final String SQL_ATTRIBUTE_pendingRequestAttrId    = "PENDING_REQUEST_ATTR_ID";
   
public static final String SQL_ATTRIBUTE_pendingRequestDetailId    = "PENDING_REQUEST_DETAIL_ID";
   
public static final String SQL_ATTRIBUTE_formatAttrId    = "FORMAT_ATTR_ID";
   
public static final String SQL_ATTRIBUTE_revertValue    = "REVERT_VALUE";
   
public static final String SQL_ATTRIBUTE_pendingValue    = "PENDING_VALUE";
   
public static final String SQL_ATTRIBUTE_calculation    = "CALCULATON";
   
public static final String SQL_ATTRIBUTE_typeCode    = "TYPE_CODE";
   
public static final String SQL_ATTRIBUTE_hasErrorInd    = "HAS_ERROR_IND";
   
public static final String SQL_ATTRIBUTE_revertValueAllLanguages    = "REVERT_VALUE_ALL_LANGUAGES";
   
public static final String SQL_ATTRIBUTE_pendingValueAllLanguages    = "PENDING_VALUE_ALL_LANGUAGES";
   

   public BpendingRequestAttr ( ) { }
   

   /**
    * Sets only the two links; the id, values, calculation and type code stay null.
    */
   public BpendingRequestAttr ( BpendingRequestDetail bpendingRequestDetail, BformatAttr bformatAttr)
   {
       
       this.bpendingRequestDetail = bpendingRequestDetail;
        
       this.bformatAttr = bformatAttr;
        
      
   }

   /**
    * Sets the links, both values, the calculation and the type code; the id and the two
    * all-languages strings stay null.
    */
   public BpendingRequestAttr ( BpendingRequestDetail bpendingRequestDetail, BformatAttr bformatAttr, String revertValue, String pendingValue, String calculaton, Long typeCode )
   {
       
       this.bpendingRequestDetail = bpendingRequestDetail;
        
       this.bformatAttr = bformatAttr;
        
       this.revertValue = revertValue;
        
       this.pendingValue = pendingValue;
        
       this.calculaton = calculaton;
        
       this.typeCode = typeCode;
        
      
   }

       
   public Long getPendingRequestAttrId ( )
   {
      return pendingRequestAttrId;
   }  

   public void setPendingRequestAttrId ( Long pendingRequestAttrId )
   {
      this.pendingRequestAttrId = pendingRequestAttrId;
   }
   
   /**
    * Renders only the id, leaving the values out.
    */
   public String toString ( )
   {
      return new ToStringBuilder ( this )
         .append ( "pendingRequestAttrId", getPendingRequestAttrId ( ) )
         .toString ( );
   }
    
   /**
    * Compares ids only: equal ids match even if the values differ, and two rows whose ids are both
    * null match each other. A non-BpendingRequestAttr argument, including null, gives false.
    */
   public boolean keyEquals ( Object other )
   {
      if ( ! ( other instanceof BpendingRequestAttr ) ) return false;
      BpendingRequestAttr castOther = ( BpendingRequestAttr ) other;
      return new EqualsBuilder ( )
         .append ( this.getPendingRequestAttrId ( ), castOther.getPendingRequestAttrId ( ) )
         .isEquals ( );
   }
   
   /**
    * Depends only on the id, so it changes once the id is assigned.
    */
   public int hashCode ( )
   {
      return new HashCodeBuilder ( )
         .append ( getPendingRequestAttrId ( ) )
         .toHashCode ( );
   }

   
    public String getEntityName()
    {
        return ENTITY_NAME;
    }
	
    /**
     * Maps a null id to 0 while unboxing.
     */
    public long getPrimaryKeyValue()
    {
        return pendingRequestAttrId != null ? pendingRequestAttrId :0;
    } 
	
	/**
	 * Returns the inherited uuid field unchanged.
	 */
	public String getUUIDValue()
	{
		return uuid;
	}

    public String getPrimaryKeyName()
    {
        return ATTRIBUTE_pendingRequestAttrId;
    }

    public String getSQLPrimaryKeyName()
    {
    	String retString = "";
    	String priKeyCol = PRIMARY_KEY_COLUMN;
    	
    	for (int index = 0; index < priKeyCol.length(); index++ )
        {
        	char chr = priKeyCol.charAt(index);
        	Character c = new Character(chr);
            if (index == 0)
            {
        	    retString += c.toString().toUpperCase();
            }
            else if (Character.isLowerCase(chr))
            {
            	retString += c.toString().toUpperCase();
            }
            else if (Character.isUpperCase(chr))
            {
            	retString += "_" + c.toString().toUpperCase();
            }
        }
        
            
       	return retString;
    }

       
    public BpendingRequestDetail getBpendingRequestDetail ( )
    {
       return bpendingRequestDetail;
    }  

    /**
     * Updates only this row's parent link; no detail's attribute set changes.
     */
    public void setBpendingRequestDetail ( BpendingRequestDetail bpendingRequestDetail )
    {
       this.bpendingRequestDetail = bpendingRequestDetail;
    }
	
       
    public BformatAttr getBformatAttr ( )
    {
       return bformatAttr;
    }  

    public void setBformatAttr ( BformatAttr bformatAttr )
    {
       this.bformatAttr = bformatAttr;
    }
	
       
    public String getRevertValue ( )
    {
       return revertValue;
    }  

    public void setRevertValue ( String revertValue )
    {
      this.revertValue = revertValue;
    }
       
	
       
    public String getPendingValue ( )
    {
       return pendingValue;
    }  

    public void setPendingValue ( String pendingValue )
    {
      this.pendingValue = pendingValue;
    }
       
	
    

    /**
     * Independent of pendingValue; setting one leaves the other as it was, so callers keep the two
     * in step themselves.
     */
    public String getPendingValueAllLanguages() {
        return pendingValueAllLanguages;
    }

    public void setPendingValueAllLanguages(String pendingValueAllLanguages) {
        this.pendingValueAllLanguages = pendingValueAllLanguages;
    }

    public String getRevertValueAllLanguages() {
        return revertValueAllLanguages;
    }

    public void setRevertValueAllLanguages(String revertValueAllLanguages) {
        this.revertValueAllLanguages = revertValueAllLanguages;
    }

       
    public String getCalculaton ( )
    {
       return calculaton;
    }  

    public void setCalculaton ( String calculaton )
    {
      this.calculaton = calculaton;
    }
       
	
       
    public Long getTypeCode ( )
    {
       return typeCode;
    }  

    /**
     * Stored as given, with no range check.
     */
    public void setTypeCode ( Long typeCode )
    {
       this.typeCode = typeCode;
    }
	


   
}
