/*
 * Represents one pending request row as a mutable bean. Each field has a constant giving its
 * attribute name, and most scalar fields also have a second constant giving their column in
 * B_PENDING_REQUEST. The request is the root of a tree: it owns a set of BpendingRequestDetail
 * children, each of which points back to it and owns its own attribute rows, plus a set of
 * BpendingRequestRepo links. Identity is the pendingRequestId alone: keyEquals, hashCode and
 * toString read only that field, and getSQLPrimaryKeyName derives the key column from the
 * attribute name. Neither constructor sets the id, so it stays null until setPendingRequestId is
 * called.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpendingRequest extends BaseValueObject implements Serializable
{
   /**
    * Attribute-level entity name returned by getEntityName; the table name is kept separately in
    * SQL_ENTITY_NAME.
    */
   public static final String ENTITY_NAME = "BpendingRequest";

   public static final String ATTRIBUTE_pendingRequestId = "pendingRequestId";    

   /**
    * Alias of the id attribute name; getSQLPrimaryKeyName converts this value, so changing it
    * changes the derived key column.
    */
   public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pendingRequestId;

    /**
     * Null until assigned; getPrimaryKeyValue reports 0 in that case.
     */
    private Long pendingRequestId;

    public static final String ATTRIBUTE_repositoryId = "repositoryId";    
    
    private Long repositoryId;

    public static final String ATTRIBUTE_name = "name";    
    
    private String name;

    public static final String ATTRIBUTE_description = "description";    
    
    private String description;

    public static final String ATTRIBUTE_effectiveDate = "effectiveDate";    
    
    private Timestamp effectiveDate;

    public static final String ATTRIBUTE_expirationDate = "expirationDate";    
    
    private Timestamp expirationDate;

    public static final String ATTRIBUTE_requestType = "requestType";    
    
    private Long requestType;

    public static final String ATTRIBUTE_createdBy = "createdBy";    
    
    private Long createdBy;

    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";    
    
    private Timestamp creationDatetime;

    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";    
    
    private Long lastUpdateBy;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";    
    
    private Timestamp lastUpdateDatetime;

    public static final String ATTRIBUTE_approvalRequiredInd = "approvalRequiredInd";    
    
    private Long approvalRequiredInd;

    public static final String ATTRIBUTE_externalSessionInfo = "externalSessionInfo";    
    
    private String externalSessionInfo;

    public static final String ATTRIBUTE_requestStatus = "requestStatus";    
    
    private Long requestStatus;

    public static final String ATTRIBUTE_currentJobId = "currentJobId";    
    
    private Long currentJobId;

    public static final String ATTRIBUTE_bpendingRequestDetails = "bpendingRequestDetails";    
    
    /**
     * Starts as an empty set so callers can add details without a null check; the full constructor
     * and the setter replace it with the caller's own set object, which may be null.
     */
    private Set<BpendingRequestDetail> bpendingRequestDetails = new HashSet<BpendingRequestDetail>(0);

    public static final String ATTRIBUTE_bpendingRequestRepos = "bpendingRequestRepos";    
    
    /**
     * Starts empty and no constructor touches it, so only setBpendingRequestRepos replaces it.
     */
    private Set<BpendingRequestRepo> bpendingRequestRepos = new HashSet<BpendingRequestRepo>(0);



   
   /**
    * Column-name constants pair with the ATTRIBUTE_ constants above, for example
    * ATTRIBUTE_createdBy with CREATED_BY.
    */
   public static final String SQL_ENTITY_NAME = "B_PENDING_REQUEST" ;

   public static final String SQL_ATTRIBUTE_pendingRequestId    = "PENDING_REQUEST_ID";
   
public static final String SQL_ATTRIBUTE_repositoryId    = "REPOSITORY_ID";
   
public static final String SQL_ATTRIBUTE_name    = "NAME";
   
public static final String SQL_ATTRIBUTE_description    = "DESCRIPTION";
   
public static final String SQL_ATTRIBUTE_effectiveDate    = "EFFECTIVE_DATE";
   
public static final String SQL_ATTRIBUTE_expirationDate    = "EXPIRATION_DATE";
   
public static final String SQL_ATTRIBUTE_requestType    = "REQUEST_TYPE";
   
public static final String SQL_ATTRIBUTE_createdBy    = "CREATED_BY";
   
public static final String SQL_ATTRIBUTE_creationDatetime    = "CREATION_DATETIME";
   
public static final String SQL_ATTRIBUTE_lastUpdateBy    = "LAST_UPDATE_BY";
   
public static final String SQL_ATTRIBUTE_lastUpdateDatetime    = "LAST_UPDATE_DATETIME";
   
public static final String SQL_ATTRIBUTE_approvalRequiredInd    = "APPROVAL_REQUIRED_IND";
   
public static final String SQL_ATTRIBUTE_externalSessionInfo    = "EXTERNAL_SESSION_INFO";
   
public static final String SQL_ATTRIBUTE_requestStatus    = "REQUEST_STATUS";
   
   

   /**
    * Leaves every field null except the two collections, which keep their empty defaults.
    */
   public BpendingRequest ( ) { }
   

   /**
    * Sets only these four fields; everything else, including the id, stays null.
    */
   public BpendingRequest ( Long repositoryId, String name, Timestamp effectiveDate, Long requestType)
   {
       
       this.repositoryId = repositoryId;
        
       this.name = name;
        
       this.effectiveDate = effectiveDate;
        
       this.requestType = requestType;
        
      
   }

   /**
    * Sets every field except the id and the repo links; the details set is stored by reference, so
    * later changes to the caller's set show through here.
    */
   public BpendingRequest ( Long repositoryId, String name, String description, Timestamp effectiveDate, Timestamp expirationDate, Long requestType, Long createdBy, Timestamp creationDatetime, Long lastUpdateBy, Timestamp lastUpdateDatetime, Long approvalRequiredInd, String externalSessionInfo, Long requestStatus, Long currentJobId, Set<BpendingRequestDetail> bpendingRequestDetails )
   {
       
       this.repositoryId = repositoryId;
        
       this.name = name;
        
       this.description = description;
        
       this.effectiveDate = effectiveDate;
        
       this.expirationDate = expirationDate;
        
       this.requestType = requestType;
        
       this.createdBy = createdBy;
        
       this.creationDatetime = creationDatetime;
        
       this.lastUpdateBy = lastUpdateBy;
        
       this.lastUpdateDatetime = lastUpdateDatetime;
        
       this.approvalRequiredInd = approvalRequiredInd;
        
       this.externalSessionInfo = externalSessionInfo;
        
       this.requestStatus = requestStatus;
        
       this.currentJobId = currentJobId;
        
       this.bpendingRequestDetails = bpendingRequestDetails;
        
      
   }

       
   public Long getPendingRequestId ( )
   {
      return pendingRequestId;
   }  

   public void setPendingRequestId ( Long pendingRequestId )
   {
      this.pendingRequestId = pendingRequestId;
   }
   
   /**
    * Prints only the id, so a request with id 42 renders with pendingRequestId=42 and no other
    * fields.
    */
   public String toString ( )
   {
      return new ToStringBuilder ( this )
         .append ( "pendingRequestId", getPendingRequestId ( ) )
         .toString ( );
   }
    
   /**
    * Compares ids only: two objects with different names but the same id match, and two unsaved
    * objects whose ids are both null also match. Anything that is not a BpendingRequest, including
    * null, gives false.
    */
   public boolean keyEquals ( Object other )
   {
      if ( ! ( other instanceof BpendingRequest ) ) return false;
      BpendingRequest castOther = ( BpendingRequest ) other;
      return new EqualsBuilder ( )
         .append ( this.getPendingRequestId ( ), castOther.getPendingRequestId ( ) )
         .isEquals ( );
   }
   
   /**
    * Built from the id alone, matching keyEquals; because the id is mutable, the hash changes when
    * setPendingRequestId assigns it.
    */
   public int hashCode ( )
   {
      return new HashCodeBuilder ( )
         .append ( getPendingRequestId ( ) )
         .toHashCode ( );
   }

   
    public String getEntityName()
    {
        return ENTITY_NAME;
    }
	
    /**
     * Unboxes the id, mapping null to 0 so callers get a primitive without a null check.
     */
    public long getPrimaryKeyValue()
    {
        return pendingRequestId != null ? pendingRequestId :0;
    } 
	
	/**
	 * Returns the uuid field inherited from BaseValueObject, unchanged.
	 */
	public String getUUIDValue()
	{
		return uuid;
	}

    public String getPrimaryKeyName()
    {
        return ATTRIBUTE_pendingRequestId;
    }

    public String getSQLPrimaryKeyName()
    {
    	String retString = "";
    	String priKeyCol = PRIMARY_KEY_COLUMN;
    	
    	// Builds the result by string concatenation, one character per pass.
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

       
    public Long getRepositoryId ( )
    {
       return repositoryId;
    }  

    public void setRepositoryId ( Long repositoryId )
    {
       this.repositoryId = repositoryId;
    }
	
       
    public String getName ( )
    {
       return name;
    }  

    public void setName ( String name )
    {
      this.name = name;
    }
       
	
       
    public String getDescription ( )
    {
       return description;
    }  

    public void setDescription ( String description )
    {
      this.description = description;
    }
       
	
       
    public Timestamp getEffectiveDate ( )
    {
       return effectiveDate;
    }  

    public void setEffectiveDate ( Timestamp effectiveDate )
    {
       this.effectiveDate = effectiveDate;
    }
	
       
    public Timestamp getExpirationDate ( )
    {
       return expirationDate;
    }  

    public void setExpirationDate ( Timestamp expirationDate )
    {
       this.expirationDate = expirationDate;
    }
	
       
    public Long getRequestType ( )
    {
       return requestType;
    }  

    public void setRequestType ( Long requestType )
    {
       this.requestType = requestType;
    }
	
       
    public Long getCreatedBy ( )
    {
       return createdBy;
    }  

    public void setCreatedBy ( Long createdBy )
    {
       this.createdBy = createdBy;
    }
	
       
    public Timestamp getCreationDatetime ( )
    {
       return creationDatetime;
    }  

    public void setCreationDatetime ( Timestamp creationDatetime )
    {
       this.creationDatetime = creationDatetime;
    }
	
       
    public Long getLastUpdateBy ( )
    {
       return lastUpdateBy;
    }  

    public void setLastUpdateBy ( Long lastUpdateBy )
    {
       this.lastUpdateBy = lastUpdateBy;
    }
	
       
    public Timestamp getLastUpdateDatetime ( )
    {
       return lastUpdateDatetime;
    }  

    public void setLastUpdateDatetime ( Timestamp lastUpdateDatetime )
    {
       this.lastUpdateDatetime = lastUpdateDatetime;
    }
	
       
    public Long getApprovalRequiredInd ( )
    {
       return approvalRequiredInd;
    }  

    public void setApprovalRequiredInd ( Long approvalRequiredInd )
    {
       this.approvalRequiredInd = approvalRequiredInd;
    }
	
       
    public String getExternalSessionInfo ( )
    {
       return externalSessionInfo;
    }  

    public void setExternalSessionInfo ( String externalSessionInfo )
    {
      this.externalSessionInfo = externalSessionInfo;
    }
       
	
       
    public Long getRequestStatus ( )
    {
       return requestStatus;
    }  

    public void setRequestStatus ( Long requestStatus )
    {
       this.requestStatus = requestStatus;
    }
	
       
    public Long getCurrentJobId ( )
    {
       return currentJobId;
    }  

    public void setCurrentJobId ( Long currentJobId )
    {
       this.currentJobId = currentJobId;
    }
	
      
    /**
     * Returns the live set, so adding or removing here changes this request's details directly.
     */
    public Set<BpendingRequestDetail> getBpendingRequestDetails()
    {
        return bpendingRequestDetails;
    }
  
    /**
     * Only this side of the link is set; each detail's own bpendingRequest reference is not
     * updated here.
     */
    public void setBpendingRequestDetails(Set<BpendingRequestDetail> bpendingRequestDetails)
    {
        this.bpendingRequestDetails = bpendingRequestDetails;
    }

      
    public Set<BpendingRequestRepo> getBpendingRequestRepos()
    {
        return bpendingRequestRepos;
    }
  
    public void setBpendingRequestRepos(Set<BpendingRequestRepo> bpendingRequestRepos)
    {
        this.bpendingRequestRepos = bpendingRequestRepos;
    }

    /**
     * Tries the language-specific name from the inherited getNameByLanguage first and falls back
     * to the plain name field only when that returns null; an empty string from the lookup is
     * returned as is.
     */
    public String getName(String languageExt)
	{
	   	String retValue = getNameByLanguage(languageExt);
	   	
	   	if (retValue == null)
	   	{
	   		retValue = this.name;
	   	}
	   	
	   	return retValue;
    }

    /**
     * Same fallback as getName(String), using getDescriptionByLanguage and the description field.
     */
    public String getDescription(String languageExt)
	{
	   	String retValue = getDescriptionByLanguage(languageExt);
	   	
	   	if (retValue == null)
	   	{
	   		retValue = this.description;
	   	}
	   	
	   	return retValue;
    }

   
}
