/*
 * Holds one item's state inside a batch of a job: the job, batch and item ids and a numeric
 * status, keyed by a Long id. No constructor sets that id, so it stays null until
 * setBatchItemStateId is called. Until then keyEquals, hashCode, toString and getPrimaryKeyValue
 * all see a null key. getPrimaryKeyName returns PRIMARY_KEY_COLUMN, and getSQLPrimaryKeyName turns
 * it into an upper-case, underscore-separated name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Pojo that maps with the database
 */
public class BbatchItemState extends BaseValueObject implements Serializable
{

	/*
	 * attributes
	 */
	public static final String ENTITY_NAME = "BbatchItemState";
	public static final String ATTRIBUTE_batchItemStateId = "batchItemStateId";
	/**
	 * Has the same text as the id attribute name. Renaming the id property means changing both
	 * constants.
	 */
	public static final String PRIMARY_KEY_COLUMN = "batchItemStateId";
	public static final String ATTRIBUTE_jobId = "jobId";
	public static final String ATTRIBUTE_batchId = "batchId";
	public static final String ATTRIBUTE_itemId = "itemId";
	public static final String ATTRIBUTE_status = "status";

	/*
	 * members
	 */
	private Long batchItemStateId;

	private Long jobId;

	private Long batchId;

	private Long itemId;

	private Long status;


	/*
	 *  constructors
	 */

	public BbatchItemState()
	{
		super();
	}

	/**
	 * Sets only the status; the job, batch and item ids stay null.
	 */
	public BbatchItemState(Long status)
	{
		super();
		this.status = status;
	}


	/**
	* Constructor for required fields
	 * @param jobId 
	* @param batchId 
	* @param itemId 
	* @param status 
	*/
	public BbatchItemState(Long jobId, Long batchId, Long itemId, Long status)
	{
		super();
		this.jobId = jobId;
		this.batchId = batchId;
		this.itemId = itemId;
		this.status = status;
	}

	public Long getBatchItemStateId()
	{
		return batchItemStateId;
	}

	public void setBatchItemStateId(Long batchItemStateId)
	{
		this.batchItemStateId = batchItemStateId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("batchItemStateId", getBatchItemStateId()).toString();
	}

	public boolean keyEquals(Object other)
	{
	if ((this == other))
		return true;
	if ((other == null))
		return false;
	if (!(other instanceof BbatchItemState))
		return false;
		BbatchItemState castOther = (BbatchItemState) other;
		// Compares the ids alone. EqualsBuilder treats two null ids as equal, so two instances
		// that have no id yet are key-equal.
		return new EqualsBuilder().append(this.getBatchItemStateId(), castOther.getBatchItemStateId()).isEquals();
	}

	public int hashCode()
	{
		// Derived from the id alone, which matches keyEquals. Changing the id of an instance
		// already held in a hash-based collection changes its hash.
		return new HashCodeBuilder().append(getBatchItemStateId()).toHashCode();
	}

	public String getEntityName()
	{
		return BbatchItemState.ENTITY_NAME;
	 }

	public long getPrimaryKeyValue()
	 {
	   if(this.batchItemStateId != null)
	       return this.batchItemStateId.longValue();

	   // A missing id is reported as 0, so callers cannot tell an instance with no id from one
	   // whose id is 0.
	   return 0L;
	}

	public String getUUIDValue()
	{
		// Reads the uuid field inherited from the base class, because this class declares none.
		return this.uuid;
	}

   	public String getPrimaryKeyName()
   	{
   		return PRIMARY_KEY_COLUMN;
   	}

    public String getSQLPrimaryKeyName()
    {
      String retString = "";
      String priKeyCol = PRIMARY_KEY_COLUMN;
      // Upper-cases the first character and each lower-case letter, puts an underscore before each
      // upper-case letter, and drops any other character. For example, "batchItemStateId" becomes
      // "BATCH_ITEM_STATE_ID".
      for(int index = 0; index < priKeyCol.length(); index++)
      {  
          char chr = priKeyCol.charAt(index);
          Character c  = new Character(chr);
          if(index == 0)
             retString+= c.toString().toUpperCase();
          else if(Character.isLowerCase(chr))
              retString+= c.toString().toUpperCase();
          else if(Character.isUpperCase(chr))
              retString = retString + "_" + c.toString().toUpperCase();
      }
      return retString;
    }
	
	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public Long getBatchId() {
		return batchId;
	}

	public void setBatchId(Long batchId) {
		this.batchId = batchId;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}
	
}
