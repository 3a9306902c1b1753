/*
 * Represents one item within a pending request. It points back to its owning BpendingRequest,
 * names the item by itemId, carries approval, applied-status and error indicators as Long codes,
 * and owns a set of BpendingRequestAttr rows. It sits between the request and its attribute rows,
 * with links in both directions kept as plain fields that each setter updates on its own side
 * only. Identity, hashing and the derived key column use pendingRequestDetailId alone.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpendingRequestDetail extends BaseValueObject implements Serializable
{
   public static final String ENTITY_NAME = "BpendingRequestDetail";

   public static final String ATTRIBUTE_pendingRequestDetailId = "pendingRequestDetailId";    

   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pendingRequestDetailId;

    private Long pendingRequestDetailId;

    public static final String ATTRIBUTE_bpendingRequest = "bpendingRequest";    
    
    /**
     * Back-reference stored for the PENDING_REQUEST_ID column.
     */
    private BpendingRequest bpendingRequest;

    public static final String ATTRIBUTE_itemId = "itemId";    
    
    private Long itemId;

    public static final String ATTRIBUTE_approvalInd = "approvalInd";    
    
    /**
     * Held as a Long code like the other indicators here; nothing in this class checks its range.
     */
    private Long approvalInd;

    public static final String ATTRIBUTE_appliedStatusCode = "appliedStatusCode";    
    
    private Long appliedStatusCode;

    public static final String ATTRIBUTE_hasErrorInd = "hasErrorInd";    
    
    private Long hasErrorInd;

    public static final String ATTRIBUTE_bpendingRequestAttrs = "bpendingRequestAttrs";    
    
    /**
     * Starts empty; the full constructor and the setter store the caller's set object directly,
     * which may be null.
     */
    private Set<BpendingRequestAttr> bpendingRequestAttrs = new HashSet<BpendingRequestAttr>(0);



   
   public static final String SQL_ENTITY_NAME = "B_PENDING_REQUEST_DETAIL" ;

   public static final String SQL_ATTRIBUTE_pendingRequestDetailId    = "PENDING_REQUEST_DETAIL_ID";
   
public static final String SQL_ATTRIBUTE_pendingRequestId    = "PENDING_REQUEST_ID";
   
public static final String SQL_ATTRIBUTE_itemId    = "ITEM_ID";
   
public static final String SQL_ATTRIBUTE_approvalInd    = "APPROVAL_IND";
   
public static final String SQL_ATTRIBUTE_appliedStatusCode    = "APPLIED_STATUS_CODE";
   
public static final String SQL_ATTRIBUTE_hasErrorInd    = "HAS_ERROR_IND";
   
   

   /**
    * Leaves all fields null except the empty attrs set.
    */
   public BpendingRequestDetail ( ) { }
   

   /**
    * Only the request and the item are set; the id and the indicators stay null.
    */
   public BpendingRequestDetail ( BpendingRequest bpendingRequest, Long itemId)
   {
       
       this.bpendingRequest = bpendingRequest;
        
       this.itemId = itemId;
        
      
   }

   /**
    * Stores the given attrs set by reference, replacing the empty default; the id stays null.
    */
   public BpendingRequestDetail ( BpendingRequest bpendingRequest, Long itemId, Long approvalInd, Long appliedStatusCode, Long hasErrorInd, Set<BpendingRequestAttr> bpendingRequestAttrs )
   {
       
       this.bpendingRequest = bpendingRequest;
        
       this.itemId = itemId;
        
       this.approvalInd = approvalInd;
        
       this.appliedStatusCode = appliedStatusCode;
        
       this.hasErrorInd = hasErrorInd;
        
       this.bpendingRequestAttrs = bpendingRequestAttrs;
        
      
   }

       
   public Long getPendingRequestDetailId ( )
   {
      return pendingRequestDetailId;
   }  

   public void setPendingRequestDetailId ( Long pendingRequestDetailId )
   {
      this.pendingRequestDetailId = pendingRequestDetailId;
   }
   
   /**
    * Shows only the id.
    */
   public String toString ( )
   {
      return new ToStringBuilder ( this )
         .append ( "pendingRequestDetailId", getPendingRequestDetailId ( ) )
         .toString ( );
   }
    
   /**
    * Equal ids match regardless of item or indicators, and two unsaved details whose ids are both
    * null match too; a non-BpendingRequestDetail argument gives false.
    */
   public boolean keyEquals ( Object other )
   {
      if ( ! ( other instanceof BpendingRequestDetail ) ) return false;
      BpendingRequestDetail castOther = ( BpendingRequestDetail ) other;
      return new EqualsBuilder ( )
         .append ( this.getPendingRequestDetailId ( ), castOther.getPendingRequestDetailId ( ) )
         .isEquals ( );
   }
   
   /**
    * Id-only hash, consistent with keyEquals; it changes once setPendingRequestDetailId runs.
    */
   public int hashCode ( )
   {
      return new HashCodeBuilder ( )
         .append ( getPendingRequestDetailId ( ) )
         .toHashCode ( );
   }

   
    public String getEntityName()
    {
        return ENTITY_NAME;
    }
	
    /**
     * Maps a null id to 0.
     */
    public long getPrimaryKeyValue()
    {
        return pendingRequestDetailId != null ? pendingRequestDetailId :0;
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
        return ATTRIBUTE_pendingRequestDetailId;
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

       
    public BpendingRequest getBpendingRequest ( )
    {
       return bpendingRequest;
    }  

    /**
     * Sets only this side; the request's details set is not touched.
     */
    public void setBpendingRequest ( BpendingRequest bpendingRequest )
    {
       this.bpendingRequest = bpendingRequest;
    }
	
       
    public Long getItemId ( )
    {
       return itemId;
    }  

    public void setItemId ( Long itemId )
    {
       this.itemId = itemId;
    }
	
       
    public Long getApprovalInd ( )
    {
       return approvalInd;
    }  

    public void setApprovalInd ( Long approvalInd )
    {
       this.approvalInd = approvalInd;
    }
	
       
    public Long getAppliedStatusCode ( )
    {
       return appliedStatusCode;
    }  

    public void setAppliedStatusCode ( Long appliedStatusCode )
    {
       this.appliedStatusCode = appliedStatusCode;
    }
	
       
    public Long getHasErrorInd ( )
    {
       return hasErrorInd;
    }  

    public void setHasErrorInd ( Long hasErrorInd )
    {
       this.hasErrorInd = hasErrorInd;
    }
	
      
    /**
     * Returns the live set, so changes here affect this detail directly.
     */
    public Set<BpendingRequestAttr> getBpendingRequestAttrs()
    {
        return bpendingRequestAttrs;
    }
  
    /**
     * Replaces the set wholesale; each attribute's own bpendingRequestDetail reference is left as
     * it was.
     */
    public void setBpendingRequestAttrs(Set<BpendingRequestAttr> bpendingRequestAttrs)
    {
        this.bpendingRequestAttrs = bpendingRequestAttrs;
    }

   
}
