/*
 * Holds one record of a job run as a serializable value object: links to a repository, a code set
 * and a job, plus counts of transactions, items, errors, inserts, updates and deletes, and file,
 * log and user details. Each field has a matching string constant that names its attribute. The
 * methods inherited from the base class are filled in to report the entity name, the key name in
 * camel and upper-underscore form, the key value and the uuid. The toString, keyEquals and
 * hashCode methods use jobHistoryId alone. Neither constructor sets jobHistoryId, so a new
 * instance reports key 0 until setJobHistoryId is called.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BjobHistory extends  BaseValueObject   implements Serializable {

/**
 * Holds the same text as the literal returned by getEntityName, but the two are written
 * separately, so a rename has to change both.
 */
public static final String ENTITY_NAME = "BjobHistory";


// Attribute constants for attributes

public static final String ATTRIBUTE_jobHistoryId = "jobHistoryId";


/**
 * Holds the same text as ATTRIBUTE_jobHistoryId. getPrimaryKeyName returns it unchanged, and
 * getSQLPrimaryKeyName turns it into JOB_HISTORY_ID.
 */
public static final String PRIMARY_KEY_COLUMN = "jobHistoryId";


// PrimaryKey of column

private Long jobHistoryId;



// Attribute constants for attributes

public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";


// Attribute of column

private BmasterRepository bmasterRepository;

// Attribute constants for attributes

public static final String ATTRIBUTE_bcodeSet = "bcodeSet";


// Attribute of column

private BcodeSet bcodeSet;

// Attribute constants for attributes

public static final String ATTRIBUTE_bjob = "bjob";


// Attribute of column

private Bjob bjob;


// Attribute constants for attributes

public static final String ATTRIBUTE_jobTypeCode = "jobTypeCode";


// Attribute of column

private String jobTypeCode;

// Attribute constants for attributes

public static final String ATTRIBUTE_messageId = "messageId";


// Attribute of column

private String messageId;

// Attribute constants for attributes

public static final String ATTRIBUTE_totalTransactionsRequired = "totalTransactionsRequired";


// Attribute of column

private Long totalTransactionsRequired;

// Attribute constants for attributes

public static final String ATTRIBUTE_description = "description";


// Attribute of column

private String description;

// Attribute constants for attributes

public static final String ATTRIBUTE_extraData = "extraData";


// Attribute of column

private String extraData;

// Attribute constants for attributes

public static final String ATTRIBUTE_totalTransactionsGenerated = "totalTransactionsGenerated";


// Attribute of column

private Long totalTransactionsGenerated;

// Attribute constants for attributes

public static final String ATTRIBUTE_reclock = "reclock";


// Attribute of column

private Long reclock;

// Attribute constants for attributes

public static final String ATTRIBUTE_status = "status";


// Attribute of column

private Long status;

// Attribute constants for attributes

public static final String ATTRIBUTE_selectionCode = "selectionCode";


// Attribute of column

private String selectionCode;

// Attribute constants for attributes

public static final String ATTRIBUTE_userId = "userId";


// Attribute of column

private Long userId;

// Attribute constants for attributes

public static final String ATTRIBUTE_jobDate = "jobDate";


// Attribute of column

private Timestamp jobDate;

// Attribute constants for attributes

public static final String ATTRIBUTE_filename = "filename";


// Attribute of column

private String filename;

// Attribute constants for attributes

public static final String ATTRIBUTE_logfile = "logfile";


// Attribute of column

private String logfile;

// Attribute constants for attributes

public static final String ATTRIBUTE_userLogin = "userLogin";


// Attribute of column

private String userLogin;

// Attribute constants for attributes

public static final String ATTRIBUTE_numErrors = "numErrors";


// Attribute of column

private Long numErrors;

// Attribute constants for attributes

public static final String ATTRIBUTE_processingCount = "processingCount";


// Attribute of column

private Long processingCount;

// Attribute constants for attributes

public static final String ATTRIBUTE_totalItems = "totalItems";


// Attribute of column

private Long totalItems;

// Attribute constants for attributes

public static final String ATTRIBUTE_appserverJndi = "appserverJndi";


// Attribute of column

private String appserverJndi;

// Attribute constants for attributes

public static final String ATTRIBUTE_numItemErrors = "numItemErrors";


// Attribute of column

private Long numItemErrors;

// Attribute constants for attributes

public static final String ATTRIBUTE_numAttrErrors = "numAttrErrors";


// Attribute of column

private Long numAttrErrors;

// Attribute constants for attributes

public static final String ATTRIBUTE_numInserts = "numInserts";


// Attribute of column

private Long numInserts;

// Attribute constants for attributes

public static final String ATTRIBUTE_numItemUpdates = "numItemUpdates";


// Attribute of column

private Long numItemUpdates;

// Attribute constants for attributes

public static final String ATTRIBUTE_numAttrUpdates = "numAttrUpdates";


// Attribute of column

private Long numAttrUpdates;

// Attribute constants for attributes

public static final String ATTRIBUTE_numUpdates = "numUpdates";


// Attribute of column

private Long numUpdates;

// Attribute constants for attributes

public static final String ATTRIBUTE_numNonUpdates = "numNonUpdates";


// Attribute of column

private Long numNonUpdates;

// Attribute constants for attributes

public static final String ATTRIBUTE_numDeletes = "numDeletes";


// Attribute of column

private Long numDeletes;





// Default constructor

public BjobHistory() {

}

// init constructor

public BjobHistory(
		BmasterRepository bmasterRepository,
		 BcodeSet bcodeSet,
		 Bjob bjob,
		 String jobTypeCode,
		 String messageId,
		 Long totalTransactionsRequired,
		 String description,
		 Long totalTransactionsGenerated,
		 Long reclock,
		 Long status,
		 String selectionCode,
		 Long userId,
		 Timestamp jobDate,
		 String filename,
		 String logfile,
		 String userLogin,
		 Long numErrors,
		 Long processingCount,
		 Long totalItems,
		 String appserverJndi,
		 Long numItemErrors,
		 Long numAttrErrors,
		 Long numInserts,
		 Long numItemUpdates,
		 Long numAttrUpdates,
		 Long numUpdates,
		 Long numNonUpdates,
		 Long numDeletes
) {
		// Copies every argument straight into its field with no checks, so null references and
		// null counts are kept as given. jobHistoryId and extraData are not parameters and stay
		// null, so getPrimaryKeyValue returns 0 until the key is assigned and extraData waits for
		// setExtraData.
		this.bmasterRepository = bmasterRepository;
		this.bcodeSet = bcodeSet;
		this.bjob = bjob;
		this.jobTypeCode = jobTypeCode;
		this.messageId = messageId;
		this.totalTransactionsRequired = totalTransactionsRequired;
		this.description = description;
		this.totalTransactionsGenerated = totalTransactionsGenerated;
		this.reclock = reclock;
		this.status = status;
		this.selectionCode = selectionCode;
		this.userId = userId;
		// The Timestamp reference is stored as passed, not copied, so later changes the caller
		// makes to that object are seen through getJobDate.
		this.jobDate = jobDate;
		this.filename = filename;
		this.logfile = logfile;
		this.userLogin = userLogin;
		// Counters are nullable Long objects, so a counter that was never set is null rather than
		// 0, and callers that do arithmetic on them must check for null before unboxing.
		this.numErrors = numErrors;
		this.processingCount = processingCount;
		this.totalItems = totalItems;
		this.appserverJndi = appserverJndi;
		this.numItemErrors = numItemErrors;
		this.numAttrErrors = numAttrErrors;
		this.numInserts = numInserts;
		this.numItemUpdates = numItemUpdates;
		this.numAttrUpdates = numAttrUpdates;
		this.numUpdates = numUpdates;
		this.numNonUpdates = numNonUpdates;
		this.numDeletes = numDeletes;
}

public Long getJobHistoryId() {
		return this.jobHistoryId;
}

/**
 * hashCode, keyEquals and toString all depend on this key, so assign it before the object is put
 * into a hash-based collection, or its hash will differ from the one it was stored under.
 */
public void setJobHistoryId( Long jobHistoryId ) {
		this.jobHistoryId =  jobHistoryId;
}

@Override
public String toString() {
       // Prints only the class and the key; an instance with no key shows jobHistoryId=<null> and
       // nothing of its other fields.
       return new ToStringBuilder(this)
               .append("jobHistoryId", getJobHistoryId())
               .toString();
}

 
/**
 * Compares only the keys and ignores every other field. A null or a non-BjobHistory argument gives
 * false. Two instances whose keys are both null count as equal, because EqualsBuilder treats two
 * null values as matching.
 */
public boolean keyEquals(Object other) {
	if ( !(other instanceof BjobHistory) ) return false;
	BjobHistory castOther = (BjobHistory) other;
	return new EqualsBuilder()
               .append(this.getJobHistoryId(), castOther.getJobHistoryId())
               .isEquals();
}

@Override
public int hashCode() {
	// Built from the key alone, so every instance without a key gets the same hash, and any two
	// objects that keyEquals reports as equal also get equal hashes.
	return new HashCodeBuilder()
		     .append(getJobHistoryId())
		     .toHashCode();
}


@Override
public String getEntityName() {
	return "BjobHistory";
}


@Override
public long getPrimaryKeyValue() {
	// Unboxes the key, but a null key returns 0 instead of throwing, so callers see 0 for an
	// instance that has no key yet.
	if ( this.jobHistoryId != null)  return this.jobHistoryId;
	return 0;
}


@Override
public String getUUIDValue() {
	// Returns the uuid field inherited from the base class; nothing in this class assigns it.
	return this.uuid;
}


@Override
public String getPrimaryKeyName() {
	return PRIMARY_KEY_COLUMN;
}

@Override
public String getSQLPrimaryKeyName() {
     String retString = "";
     String priKeyCol = PRIMARY_KEY_COLUMN;
     // After the first position, any character that is neither lower nor upper case, such as a
     // digit or an underscore, matches no branch and is dropped from the result.
     for ( int z = 0; z < priKeyCol.length(); z++ ) { 
    	  char chr = priKeyCol.charAt(z);
	      Character c = new Character( chr );
	      if ( z == 0 ) {
	    	 retString = retString + (c.toString()).toUpperCase();
	      } else if ( Character.isLowerCase( chr ) ) {
	    	  retString = retString + (c.toString()).toUpperCase();
	      } else if ( Character.isUpperCase( chr ) ) {
	       		retString = retString + "_" + (c.toString()).toUpperCase();
	      }
     }
	return retString;
}

public BmasterRepository getBmasterRepository () {
		return this.bmasterRepository;
}

public void setBmasterRepository ( BmasterRepository bmasterRepository ) {
		this.bmasterRepository =  bmasterRepository;
}

public BcodeSet getBcodeSet () {
		return this.bcodeSet;
}

public void setBcodeSet ( BcodeSet bcodeSet ) {
		this.bcodeSet =  bcodeSet;
}

public Bjob getBjob () {
		return this.bjob;
}

public void setBjob ( Bjob bjob ) {
		this.bjob =  bjob;
}

public String getJobTypeCode() {
		return this.jobTypeCode;
}

public void setJobTypeCode( String jobTypeCode ) {
		this.jobTypeCode =  jobTypeCode;
}

public String getMessageId() {
		return this.messageId;
}

public void setMessageId( String messageId ) {
		this.messageId =  messageId;
}

public String getExtraData() {
		return this.extraData;
}

public void setExtraData( String data ) {
		this.extraData =  data;
}

public Long getTotalTransactionsRequired() {
		return this.totalTransactionsRequired;
}

public void setTotalTransactionsRequired( Long totalTransactionsRequired ) {
		this.totalTransactionsRequired =  totalTransactionsRequired;
}

/**
 * Overrides the base-class accessor so that it returns this class's own description field.
 */
@Override
public String getDescription() {
		return this.description;
}

@Override
public void setDescription( String description ) {
		this.description =  description;
}

public Long getTotalTransactionsGenerated() {
		return this.totalTransactionsGenerated;
}

public void setTotalTransactionsGenerated( Long totalTransactionsGenerated ) {
		this.totalTransactionsGenerated =  totalTransactionsGenerated;
}

public Long getReclock() {
		return this.reclock;
}

public void setReclock( Long reclock ) {
		this.reclock =  reclock;
}

public Long getStatus() {
		return this.status;
}

public void setStatus( Long status ) {
		this.status =  status;
}

public String getSelectionCode() {
		return this.selectionCode;
}

public void setSelectionCode( String selectionCode ) {
		this.selectionCode =  selectionCode;
}

public Long getUserId() {
		return this.userId;
}

public void setUserId( Long userId ) {
		this.userId =  userId;
}

public Timestamp getJobDate() {
		return this.jobDate;
}

public void setJobDate( Timestamp jobDate ) {
		this.jobDate =  jobDate;
}

public String getFilename() {
		return this.filename;
}

public void setFilename( String filename ) {
		this.filename =  filename;
}

public String getLogfile() {
		return this.logfile;
}

public void setLogfile( String logfile ) {
		this.logfile =  logfile;
}

public String getUserLogin() {
		return this.userLogin;
}

public void setUserLogin( String userLogin ) {
		this.userLogin =  userLogin;
}

public Long getNumErrors() {
		return this.numErrors;
}

public void setNumErrors( Long numErrors ) {
		this.numErrors =  numErrors;
}

public Long getProcessingCount() {
		return this.processingCount;
}

public void setProcessingCount( Long processingCount ) {
		this.processingCount =  processingCount;
}

public Long getTotalItems() {
		return this.totalItems;
}

public void setTotalItems( Long totalItems ) {
		this.totalItems =  totalItems;
}

public String getAppserverJndi() {
		return this.appserverJndi;
}

public void setAppserverJndi( String appserverJndi ) {
		this.appserverJndi =  appserverJndi;
}

public Long getNumItemErrors() {
		return this.numItemErrors;
}

public void setNumItemErrors( Long numItemErrors ) {
		this.numItemErrors =  numItemErrors;
}

public Long getNumAttrErrors() {
		return this.numAttrErrors;
}

public void setNumAttrErrors( Long numAttrErrors ) {
		this.numAttrErrors =  numAttrErrors;
}

public Long getNumInserts() {
		return this.numInserts;
}

public void setNumInserts( Long numInserts ) {
		this.numInserts =  numInserts;
}

public Long getNumItemUpdates() {
		return this.numItemUpdates;
}

public void setNumItemUpdates( Long numItemUpdates ) {
		this.numItemUpdates =  numItemUpdates;
}

public Long getNumAttrUpdates() {
		return this.numAttrUpdates;
}

public void setNumAttrUpdates( Long numAttrUpdates ) {
		this.numAttrUpdates =  numAttrUpdates;
}

public Long getNumUpdates() {
		return this.numUpdates;
}

public void setNumUpdates( Long numUpdates ) {
		this.numUpdates =  numUpdates;
}

public Long getNumNonUpdates() {
		return this.numNonUpdates;
}

public void setNumNonUpdates( Long numNonUpdates ) {
		this.numNonUpdates =  numNonUpdates;
}

public Long getNumDeletes() {
		return this.numDeletes;
}

public void setNumDeletes( Long numDeletes ) {
		this.numDeletes =  numDeletes;
}


/**
 * Tries the inherited per-language lookup first and falls back to the plain description only when
 * that lookup returns null. An empty string from the lookup is returned as it is, and if both
 * values are null the result is null.
 */
public String getDescription( String languageExt ) {
	String retValue = getDescriptionByLanguage( languageExt );
	if ( retValue == null ) {
		retValue = description;
	}
	return retValue;
}

}
