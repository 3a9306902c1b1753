/*
 * Models a named set of objects tied to a job, keeping its members as a Set of BjobObjectSetEntry
 * that starts out empty. It implements the same base-class methods as the other entities here. The
 * toString, keyEquals and hashCode methods use jobObjectSetId only. Its name comes from a
 * per-language lookup that falls back to objectName.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BjobObjectSet  extends  BaseValueObject  implements Serializable {

public static final String ENTITY_NAME = "BjobObjectSet";


// Attribute constants for attributes

public static final String ATTRIBUTE_jobObjectSetId = "jobObjectSetId";


/**
 * getSQLPrimaryKeyName turns this into JOB_OBJECT_SET_ID by upper-casing each letter and putting
 * an underscore before each capital after the first character.
 */
public static final String PRIMARY_KEY_COLUMN = "jobObjectSetId";


// PrimaryKey of column

private Long jobObjectSetId;



// Attribute constants for attributes

public static final String ATTRIBUTE_bjob = "bjob";


// Attribute of column

private Bjob bjob;

// Attribute constants for attributes

public static final String ATTRIBUTE_objectName = "objectName";


// Attribute of column

private String objectName;

// Attribute constants for attributes

public static final String ATTRIBUTE_temporaryInd = "temporaryInd";


// Attribute of column

private Long temporaryInd;

// Attribute constants for attributes

public static final String ATTRIBUTE_bjobObjectSetEntries = "bjobObjectSetEntries";


// Child Relation for column

private Set<BjobObjectSetEntry> bjobObjectSetEntries = new HashSet<BjobObjectSetEntry>(0);




// Default constructor

public BjobObjectSet() {

}

// init constructor

public BjobObjectSet(
		String objectName
) {
		// Sets only the name; bjob and temporaryInd stay null, and the entry set keeps its empty
		// default.
		this.objectName = objectName;
}

// init constructor

public BjobObjectSet(
		Bjob bjob,
		 String objectName,
		 Long temporaryInd,
		 Set<BjobObjectSetEntry> bjobObjectSetEntries
) {
		this.bjob = bjob;
		this.objectName = objectName;
		this.temporaryInd = temporaryInd;
		// Replaces the default empty set with the caller's set object itself, not a copy. A null
		// argument therefore leaves the field null, and later changes to the caller's set show up
		// here.
		this.bjobObjectSetEntries = bjobObjectSetEntries;
}

public Long getJobObjectSetId() {
		return this.jobObjectSetId;
}

public void setJobObjectSetId( Long id ) {
		this.jobObjectSetId =  id;
}

@Override
public String toString() {
       return new ToStringBuilder(this)
               .append("jobObjectSetId", getJobObjectSetId())
               .toString();
}

 
/**
 * Compares only the keys, so two unsaved sets with null keys count as equal even if their names
 * and entries differ.
 */
public boolean keyEquals(Object other) {
	if ( !(other instanceof BjobObjectSet) ) return false;
	BjobObjectSet castOther = (BjobObjectSet) other;
	return new EqualsBuilder()
               .append(this.getJobObjectSetId(), castOther.getJobObjectSetId())
               .isEquals();
}

@Override
public int hashCode() {
	// Uses the key alone, so the hash changes when setJobObjectSetId is called.
	return new HashCodeBuilder()
		     .append(getJobObjectSetId())
		     .toHashCode();
}


@Override
public String getEntityName() {
	return "BjobObjectSet";
}


@Override
public long getPrimaryKeyValue() {
	// A null key yields 0 instead of an unboxing error.
	if ( this.jobObjectSetId != null)  return this.jobObjectSetId;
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

public Bjob getBjob () {
		return this.bjob;
}

public void setBjob ( Bjob bjob ) {
		this.bjob =  bjob;
}

public String getObjectName() {
		return this.objectName;
}

public void setObjectName( String name ) {
		this.objectName =  name;
}

public Long getTemporaryInd() {
		return this.temporaryInd;
}

public void setTemporaryInd( Long temporaryInd ) {
		this.temporaryInd =  temporaryInd;
}

/**
 * Returns the live set, so adding entries through it changes this object directly.
 */
public Set<BjobObjectSetEntry> getBjobObjectSetEntries() {
		return this.bjobObjectSetEntries;
}

public void setBjobObjectSetEntries( Set<BjobObjectSetEntry> bjobObjectSetEntries ) {
		this.bjobObjectSetEntries =  bjobObjectSetEntries;
}


/**
 * Returns the inherited name lookup for the given language, or objectName when that lookup returns
 * null.
 */
public String getName( String languageExt ) {
	String retValue = this.getNameByLanguage( languageExt );
	if ( retValue == null ) {
		retValue = this.objectName;
	}
	return retValue;
}

}
