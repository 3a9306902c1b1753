/*
 * Represents one member of a BjobObjectSet: a reference back to the owning set plus the objectId
 * that it records. Like the other entities here, it has attribute-name constants and gives the key
 * in camel and upper-underscore form. The toString, keyEquals and hashCode methods use only
 * jobObjectSetEntryId, which neither constructor assigns.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BjobObjectSetEntry  extends  BaseValueObject   implements Serializable {

public static final String ENTITY_NAME = "BjobObjectSetEntry";


// Attribute constants for attributes

public static final String ATTRIBUTE_jobObjectSetEntryId = "jobObjectSetEntryId";


/**
 * getSQLPrimaryKeyName converts this to JOB_OBJECT_SET_ENTRY_ID, with one underscore placed before
 * each of O, S, E and I.
 */
public static final String PRIMARY_KEY_COLUMN = "jobObjectSetEntryId";


// PrimaryKey of column

private Long jobObjectSetEntryId;



// Attribute constants for attributes

public static final String ATTRIBUTE_bjobObjectSet = "bjobObjectSet";


// Attribute of column

private BjobObjectSet bjobObjectSet;

// Attribute constants for attributes

public static final String ATTRIBUTE_objectId = "objectId";


// Attribute of column

private Long objectId;





// Default constructor

public BjobObjectSetEntry() {

}

// init constructor

public BjobObjectSetEntry(
		 BjobObjectSet bjobObjectSet,
		 Long objectId
) {
		// Stores only the parent link and does not add this entry to the parent's entry set, so
		// code that needs both sides linked must update that set as well.
		this.bjobObjectSet = bjobObjectSet;
		this.objectId = objectId;
}

public Long getJobObjectSetEntryId() {
		return this.jobObjectSetEntryId;
}

public void setJobObjectSetEntryId( Long jobObjectSetEntryId ) {
		this.jobObjectSetEntryId =  jobObjectSetEntryId;
}

@Override
public String toString() {
       return new ToStringBuilder(this)
               .append("jobObjectSetEntryId", getJobObjectSetEntryId())
               .toString();
}

 
public boolean keyEquals(Object other) {
	if ( !(other instanceof BjobObjectSetEntry) ) return false;
	BjobObjectSetEntry castOther = (BjobObjectSetEntry) other;
	// Matches on the entry key only. Two entries with the same parent and objectId but different
	// keys are not equal, while two entries whose keys are both null are equal.
	return new EqualsBuilder()
               .append(this.getJobObjectSetEntryId(), castOther.getJobObjectSetEntryId())
               .isEquals();
}

@Override
public int hashCode() {
	// The hash is derived from the key alone, so it changes once setJobObjectSetEntryId assigns a
	// value.
	return new HashCodeBuilder()
		     .append(getJobObjectSetEntryId())
		     .toHashCode();
}


@Override
public String getEntityName() {
	return "BjobObjectSetEntry";
}


@Override
public long getPrimaryKeyValue() {
	// Returns 0 while the key is null.
	if ( this.jobObjectSetEntryId != null)  return this.jobObjectSetEntryId;
	return 0;
}


@Override
public String getUUIDValue() {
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

public BjobObjectSet getBjobObjectSet () {
		return this.bjobObjectSet;
}

public void setBjobObjectSet ( BjobObjectSet bjobObjectSet ) {
		this.bjobObjectSet =  bjobObjectSet;
}

public Long getObjectId() {
		return this.objectId;
}

public void setObjectId( Long objectId ) {
		this.objectId =  objectId;
}

}
