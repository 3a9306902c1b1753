/*
 * Keeps a Timestamp called lastBeginLsn together with a range length in seconds, under a Long id
 * that no constructor sets. Identity, hashing, toString and getPrimaryKeyValue depend only on that
 * id. The constant PRIMARY_KEY_COLUMN supplies the key name, and getSQLPrimaryKeyName converts it
 * to upper case with underscores.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Pojo that maps with the database
 */
public class BcdcTransfer extends BaseValueObject implements Serializable
{

	/*
	 * attributes
	 */
	public static final String ENTITY_NAME = "BcdcTransfer";
	public static final String ATTRIBUTE_cdcTransferId = "cdcTransferId";
	/**
	 * Same text as the id attribute name, which getSQLPrimaryKeyName transforms.
	 */
	public static final String PRIMARY_KEY_COLUMN = "cdcTransferId";
	public static final String ATTRIBUTE_lastBeginLsn = "lastBeginLsn";
	public static final String ATTRIBUTE_lsnRangeSeconds = "lsnRangeSeconds";

	/*
	 * members
	 */
	private Long cdcTransferId;

	/**
	 * Holds a mutable java.sql.Timestamp. The constructor and setter store the given object, so
	 * changes made to it elsewhere show up here.
	 */
	private Timestamp lastBeginLsn;

	private Long lsnRangeSeconds;


	/*
	 *  constructors
	 */

	public BcdcTransfer()
	{
		super();
	}


	/**
	* Constructor for required fields
	 * @param lastBeginLsn 
	 * @param lsnRangeSeconds 
	*/
	public BcdcTransfer(Timestamp lastBeginLsn, Long lsnRangeSeconds)
	{
		super();
		this.lastBeginLsn = lastBeginLsn;
		this.lsnRangeSeconds = lsnRangeSeconds;
	}

	public Long getCdcTransferId()
	{
		return cdcTransferId;
	}

	public void setCdcTransferId(Long cdcTransferId)
	{
		this.cdcTransferId = cdcTransferId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("cdcTransferId", getCdcTransferId()).toString();
	}

	public boolean keyEquals(Object other)
	{
	if ((this == other))
		return true;
	if ((other == null))
		return false;
	if (!(other instanceof BcdcTransfer))
		return false;
		BcdcTransfer castOther = (BcdcTransfer) other;
		// Compares the ids alone. A pair of instances with null ids is key-equal.
		return new EqualsBuilder().append(this.getCdcTransferId(), castOther.getCdcTransferId()).isEquals();
	}

	public int hashCode()
	{
		// Depends only on the id, in line with keyEquals.
		return new HashCodeBuilder().append(getCdcTransferId()).toHashCode();
	}

	public String getEntityName()
	{
		return BcdcTransfer.ENTITY_NAME;
	 }

	public long getPrimaryKeyValue()
	 {
	   if(this.cdcTransferId != null)
	       return this.cdcTransferId.longValue();

	   // A null id is returned as 0.
	   return 0L;
	}

	public String getUUIDValue()
	{
		// Returns the uuid inherited from the base class; this class declares none.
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
      // Upper-cases each letter and inserts "_" before each capital after the first character.
      // "cdcTransferId" becomes "CDC_TRANSFER_ID".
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
	
	public Timestamp getLastBeginLsn() {
		return lastBeginLsn;
	}

	public void setLastBeginLsn(Timestamp lastBeginLsn) {
		this.lastBeginLsn = lastBeginLsn;
	}

	public Long getLsnRangeSeconds() {
		return lsnRangeSeconds;
	}

	public void setLsnRangeSeconds(Long lsnRangeSeconds) {
		this.lsnRangeSeconds = lsnRangeSeconds;
	}
	
}
