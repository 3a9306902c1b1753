/*
 * Records one transfer run: a begin Timestamp, a range in seconds, an item count, the transfer's
 * begin and end Timestamps and a user id, keyed by a Long id. The six-argument constructor fills
 * every field except the id, which stays null until setCdcTransferHistoryId. keyEquals, hashCode,
 * toString and getPrimaryKeyValue all read only that id. PRIMARY_KEY_COLUMN feeds
 * getPrimaryKeyName and, after camel-case conversion, getSQLPrimaryKeyName.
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
public class BcdcTransferHistory extends BaseValueObject implements Serializable
{

	/*
	 * attributes
	 */
	public static final String ENTITY_NAME = "BcdcTransferHistory";
	public static final String ATTRIBUTE_cdcTransferHistoryId = "cdcTransferHistoryId";
	/**
	 * Has the same text as the id attribute name; both must change together.
	 */
	public static final String PRIMARY_KEY_COLUMN = "cdcTransferHistoryId";
	public static final String ATTRIBUTE_beginLsn = "beginLsn";
	public static final String ATTRIBUTE_lsnRangeSeconds = "lsnRangeSeconds";
	public static final String ATTRIBUTE_itemCount = "itemCount";
	public static final String ATTRIBUTE_transferBegin = "transferBegin";
	public static final String ATTRIBUTE_transferEnd = "transferEnd";
	public static final String ATTRIBUTE_userId = "userId";

	/*
	 * members
	 */
	private Long cdcTransferHistoryId;

	private Timestamp beginLsn;

	private Long lsnRangeSeconds;

	private Long itemCount;

	/**
	 * Like the other Timestamp fields, it holds whatever object was passed in, not a copy, so
	 * later changes to that Timestamp are visible here.
	 */
	private Timestamp transferBegin;

	private Timestamp transferEnd;

	private Long userId;


	/*
	 *  constructors
	 */

	public BcdcTransferHistory()
	{
		super();
	}


	/**
	* Constructor for required fields
	 * @param beginLsn 
	 * @param lsnRangeSeconds 
	 * @param itemCount 
	 * @param transferBegin 
	 * @param transferEnd 
	 * @param userId 
	*/
	public BcdcTransferHistory(Timestamp beginLsn, Long lsnRangeSeconds, Long itemCount, Timestamp transferBegin, Timestamp transferEnd, Long userId)
	{
		// Nothing here checks that transferEnd comes after transferBegin, or that any argument is
		// non-null.
		super();
		this.beginLsn = beginLsn;
		this.lsnRangeSeconds = lsnRangeSeconds;
		this.itemCount = itemCount;
		this.transferBegin = transferBegin;
		this.transferEnd = transferEnd;
		this.userId = userId;
	}

	public Long getCdcTransferHistoryId()
	{
		return cdcTransferHistoryId;
	}

	public void setCdcTransferHistoryId(Long cdcTransferHistoryId)
	{
		this.cdcTransferHistoryId = cdcTransferHistoryId;
	}

	public String toString()
	{
		return new ToStringBuilder(this).append("cdcTransferHistoryId", getCdcTransferHistoryId()).toString();
	}

	public boolean keyEquals(Object other)
	{
	if ((this == other))
		return true;
	if ((other == null))
		return false;
	if (!(other instanceof BcdcTransferHistory))
		return false;
		BcdcTransferHistory castOther = (BcdcTransferHistory) other;
		// Uses the ids only. Instances whose ids are both null are key-equal, whatever their other
		// fields hold.
		return new EqualsBuilder().append(this.getCdcTransferHistoryId(), castOther.getCdcTransferHistoryId()).isEquals();
	}

	public int hashCode()
	{
		// Hashes just the id, so two histories with equal ids share a hash even when their
		// timestamps differ.
		return new HashCodeBuilder().append(getCdcTransferHistoryId()).toHashCode();
	}

	public String getEntityName()
	{
		return BcdcTransferHistory.ENTITY_NAME;
	 }

	public long getPrimaryKeyValue()
	 {
	   if(this.cdcTransferHistoryId != null)
	       return this.cdcTransferHistoryId.longValue();

	   // Returns 0 when the id is unset, which cannot be told apart from a stored id of 0.
	   return 0L;
	}

	public String getUUIDValue()
	{
		// Reads the uuid field that this class inherits from the base class.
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
      // Walks "cdcTransferHistoryId" one character at a time. 'c' at index 0 becomes "C", the
      // lower-case letters are upper-cased, and 'T', 'H' and 'I' each gain a leading underscore,
      // giving "CDC_TRANSFER_HISTORY_ID".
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
	
	public Timestamp getBeginLsn() {
		return beginLsn;
	}

	public void setBeginLsn(Timestamp beginLsn) {
		this.beginLsn = beginLsn;
	}

	public Long getLsnRangeSeconds() {
		return lsnRangeSeconds;
	}

	public void setLsnRangeSeconds(Long lsnRangeSeconds) {
		this.lsnRangeSeconds = lsnRangeSeconds;
	}

	public Long getItemCount() {
		return itemCount;
	}

	public void setItemCount(Long itemCount) {
		// Accepts any Long, including null or a negative value; no range is enforced.
		this.itemCount = itemCount;
	}

	public Timestamp getTransferBegin() {
		return transferBegin;
	}

	public void setTransferBegin(Timestamp transferBegin) {
		this.transferBegin = transferBegin;
	}

	public Timestamp getTransferEnd() {
		return transferEnd;
	}

	public void setTransferEnd(Timestamp transferEnd) {
		this.transferEnd = transferEnd;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
}
