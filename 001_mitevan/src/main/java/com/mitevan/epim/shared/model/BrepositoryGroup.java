/*
 * Holds one repository group as a serializable value object: its id, name and description, audit
 * fields for who created and last updated it and when, a sequence number, a UUID, a languages
 * string and the set of master repositories in the group. Identity rests on repositoryGroupId
 * alone, because toString, keyEquals and hashCode read no other field. The string constants,
 * getEntityName, getPrimaryKeyName and getSQLPrimaryKeyName expose the entity and key names as
 * text, and getPrimaryKeyValue turns a missing id into 0. The language-aware getName and
 * getDescription overloads fall back to the plain fields.
 */
package com.mitevan.epim.shared.model;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * <b>BrepositoryGroup</b></br>
 *
 * This is a POJO bean for repository groups </br>
 *
 */
public class BrepositoryGroup extends
		com.mitevan.epim.shared.model.core.BaseValueObject implements
		java.io.Serializable {

	// This provides the entity name for this object and all obects extended from it
	public static final String ENTITY_NAME = "BrepositoryGroup";  
	
	// This provides the 'id' attribute for this object and all objects extended from it
	public static final String ATTRIBUTE_repositoryGroupId = "repositoryGroupId";

    // This provides the primary key column for this table
    public static final String PRIMARY_KEY_COLUMN = "repositoryGroupId";
    
    /**
     * Stays null until setRepositoryGroupId is called, because neither constructor assigns it.
     */
    private Long repositoryGroupId;

    // Added from parent objects

	public static final String ATTRIBUTE_name = "name";
	private String name;

	public static final String ATTRIBUTE_description = "description";
	private String description;
	
	// End added from parents
	
	public static final String ATTRIBUTE_seededInd = "seededInd";

	private Long seededInd;

	public static final String ATTRIBUTE_creationDatetime = "creationDatetime";

	private Timestamp creationDatetime;

	public static final String ATTRIBUTE_createdBy = "createdBy";

	private Long createdBy;

	public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";

	private Timestamp lastUpdateDatetime;

	public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";

	private Long lastUpdateBy;

	public static final String ATTRIBUTE_sequenceNum = "sequenceNum";

	private Long sequenceNum;

	public static final String ATTRIBUTE_uuid = "uuid";

	private String uuid;

	public static final String ATTRIBUTE_allLanguages = "allLanguages";

	private String allLanguages;

	public static final String ATTRIBUTE_bmasterRepositories = "bmasterRepositories";
	
	/**
	 * Starts as an empty set, so a new instance returns a non-null set. The full constructor and
	 * the setter replace this reference with whatever they are given, which may be null.
	 */
	private Set<BmasterRepository> bmasterRepositories = new HashSet<BmasterRepository>(0);

	public BrepositoryGroup() {
	}

	/** minimal constructor */
	public BrepositoryGroup(String name) {
		// Only the name is set. The id stays null, the repository set stays empty and every other
		// field keeps its default.
		this.name = name;
	}

	/** full constructor */
	public BrepositoryGroup(String name, String description, Long seededInd,
			Timestamp creationDatetime, Long createdBy,
			Timestamp lastUpdateDatetime, Long lastUpdateBy, Long sequenceNum,
			String uuid, String allLanguages,
			Set<BmasterRepository> bmasterRepositories) {
		this.name = name;
		this.description = description;
		this.seededInd = seededInd;
		this.creationDatetime = creationDatetime;
		this.createdBy = createdBy;
		this.lastUpdateDatetime = lastUpdateDatetime;
		this.lastUpdateBy = lastUpdateBy;
		this.sequenceNum = sequenceNum;
		this.uuid = uuid;
		this.allLanguages = allLanguages;
		// Keeps the caller's set reference as passed, so later changes made through that reference
		// show up in this group.
		this.bmasterRepositories = bmasterRepositories;
	}
	
	public Long getRepositoryGroupId() {
		return this.repositoryGroupId;
	}

	public void setRepositoryGroupId(Long repositoryGroupId) {
		this.repositoryGroupId = repositoryGroupId;
	}
	
	
	public String toString() {
        return new ToStringBuilder(this)
            .append("repositoryGroupId", getRepositoryGroupId())
            .toString();
  }
    
  public boolean keyEquals(Object other) {
   
	  if ( !(other instanceof BrepositoryGroup) ) return false;
	  BrepositoryGroup castOther = (BrepositoryGroup) other;    
	  // Returns false for null or for any object that is not a BrepositoryGroup. EqualsBuilder
	  // treats two null ids as equal, so two unsaved groups match each other.
	  return new EqualsBuilder().append(this.getRepositoryGroupId(), castOther.getRepositoryGroupId()).isEquals();
	}
	    
	public int hashCode() {
	  // Built from the id alone, matching keyEquals. Every group with a null id gets the same
	  // hash, and setting the id after the group is placed in a hash-based collection changes its
	  // hash.
	  return new HashCodeBuilder().append(getRepositoryGroupId()).toHashCode();
	}
  
	// This returns the entity name for this object and possibly all extended objects. 
    public String getEntityName() {
		return ENTITY_NAME;
	}

    // This provides the primary key value for this object and all objects
    // extended from it
	public long getPrimaryKeyValue() {
		// Check for object not persisted to the database
		if (repositoryGroupId != null) {
			return repositoryGroupId.longValue();
		} else {
			// A null id yields 0, so callers cannot tell an unsaved group from one whose id is 0.
			return 0;
		}
	}
	
	public String getUUIDValue() {
		return uuid;
	}
	
	public String getPrimaryKeyName() {		
		return PRIMARY_KEY_COLUMN;
	}

	public String getSQLPrimaryKeyName() {
		// Converts the camel-case key to upper snake case. The first character is upper-cased,
		// each later lower-case letter is upper-cased and each later upper-case letter gets a
		// leading underscore. Any other character, such as a digit or underscore, is dropped, so
		// repositoryGroupId becomes REPOSITORY_GROUP_ID.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		Character c;
		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr);
			// The first character never gets an underscore, even when it is already upper case.
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				// An upper-case letter marks the start of a new word, so the underscore goes
				// before it.
				retString += "_" + c.toString().toUpperCase();
			}
		}

		return retString;
	}

	// Added from parents
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	// End added from parents
	
	public Long getSeededInd() {
		return this.seededInd;
	}

	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}

	public Timestamp getCreationDatetime() {
		return this.creationDatetime;
	}

	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public Long getCreatedBy() {
		return this.createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Timestamp getLastUpdateDatetime() {
		return this.lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Long getLastUpdateBy() {
		return this.lastUpdateBy;
	}

	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	public Long getSequenceNum() {
		return this.sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public String getUuid() {
		return this.uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAllLanguages() {
		return this.allLanguages;
	}

	public void setAllLanguages(String allLanguages) {
		this.allLanguages = allLanguages;
	}

	public Set<BmasterRepository> getBmasterRepositories() {
		return this.bmasterRepositories;
	}

	public void setBmasterRepositories(
			Set<BmasterRepository> bmasterRepositories) {
		this.bmasterRepositories = bmasterRepositories;
	}
	
	  
   	/**
    * Gets the name for a language extension, falling back to the default name
    */
   public String getName(String languageExt) {

    // The language-specific lookup is not defined in this class and is reached through the
    // inherited type.
    String retValue = getNameByLanguage(languageExt);
    
    // Only a null result falls back to the default name, so an empty string from the lookup is
    // returned unchanged.
    if(retValue == null){
    	retValue =  this.name;
    }
       
    return retValue;
   }
   
	/**
	* Gets the description for a language extension, falling back to the default description
	*/
	public String getDescription(String languageExt) {
    
     String retValue = getDescriptionByLanguage(languageExt);
     
     if(retValue == null){
     	// As in getName, only a null lookup result falls back to the plain description field.
     	retValue =  this.description;
     }
        
     return retValue;
  	}

}
