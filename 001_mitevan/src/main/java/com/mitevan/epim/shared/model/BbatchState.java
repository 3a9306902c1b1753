/*
 * Records the state of one batch within a job: the job and batch ids, a numeric status and a
 * numeric priority, keyed by a Long id. No constructor assigns that id, so it is null until
 * setBatchStateId runs. Key equality, the hash, toString and getPrimaryKeyValue all depend on that
 * id alone. PRIMARY_KEY_COLUMN names the id property, and getSQLPrimaryKeyName derives an
 * upper-case column name from it.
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
public class BbatchState extends BaseValueObject implements Serializable
{

	/*
	 * attributes
	 */
	public static final String ENTITY_NAME = "BbatchState";
	public static final String ATTRIBUTE_batchStateId = "batchStateId";
	/**
	 * Must stay equal to the id attribute name, because getPrimaryKeyName and getSQLPrimaryKeyName
	 * both read it.
	 */
	public static final String PRIMARY_KEY_COLUMN = "batchStateId";
	public static final String ATTRIBUTE_jobId = "jobId";
	public static final String ATTRIBUTE_batchId = "batchId";
	public static final String ATTRIBUTE_status = "status";
	public static final String ATTRIBUTE_priority = "priority";

	/*
	 * members
	 */
	private Long batchStateId;

	private Long jobId;

	private Long batchId;

	private Long status;

	private Long priority;

	/*
	 *  constructors
	 */

	public BbatchState()
	{
		super();
	}


	/**
	* Constructor for required fields
	 * @param jobId 
	* @param batchId 
	* @param status 
	* @param priority 
	*/
	public BbatchState(Long jobId, Long batchId, Long status, Long priority)
	{
		super();
		this.jobId = jobId;
		this.batchId = batchId;
		this.status = status;
		this.priority = priority;
	}

	/**
	 * Sets only the status; the job id, batch id and priority remain null.
	 */
	public BbatchState(Long status)
	{
		super();
		this.status = status;
	}
	
	public Long getBatchStateId()
	{
		return batchStateId;
	}

	public void setBatchStateId(Long batchStateId)
	{
		this.batchStateId = batchStateId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("batchStateId", getBatchStateId()).toString();
	}

	public boolean keyEquals(Object other)
	{
	if ((this == other))
		return true;
	if ((other == null))
		return false;
	if (!(other instanceof BbatchState))
		return false;
		BbatchState castOther = (BbatchState) other;
		// Only the ids decide the result. Two instances with null ids compare as key-equal.
		return new EqualsBuilder().append(this.getBatchStateId(), castOther.getBatchStateId()).isEquals();
	}

	public int hashCode()
	{
		// Consistent with keyEquals because it uses only the id. The hash changes once the id is
		// assigned.
		return new HashCodeBuilder().append(getBatchStateId()).toHashCode();
	}

	public String getEntityName()
	{
		return BbatchState.ENTITY_NAME;
	 }

	public long getPrimaryKeyValue()
	 {
	   if(this.batchStateId != null)
	       return this.batchStateId.longValue();

	   // A null id comes back as 0.
	   return 0L;
	}

	public String getUUIDValue()
	{
		// Returns the uuid inherited from the base class; this class declares no uuid of its own.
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
      // Converts camel case to an underscore-separated upper-case name. Walking "batchStateId",
      // 'b' becomes "B", the lower-case letters are upper-cased, and each capital adds "_" first,
      // giving "BATCH_STATE_ID".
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

	public Long getStatus() {
		return status;
	}

	public void setStatus(Long status) {
		this.status = status;
	}

	public Long getPriority() {
		return priority;
	}

	public void setPriority(Long priority) {
		this.priority = priority;
	}
	
}
