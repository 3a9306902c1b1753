/*
 * Holds one link between a parent item and a child item as a serializable value object. It carries
 * the two item ids, their sequence numbers, a master repository, a link relationship, a link type
 * code and a code set detail code. Identity rests on repositoryLinkId alone, because toString,
 * keyEquals and hashCode read nothing else, and getPrimaryKeyValue reports 0 while that id is
 * null. getSQLPrimaryKeyName derives an upper snake case column name from the key constant. The
 * remaining accessors store or return exactly the reference they are given.
 */
package com.mitevan.epim.shared.model;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/** 
 * <b>BrepositoryLink</b>
 * 
 * This is a POJO bean for repository links
 *
 */
public class BrepositoryLink extends com.mitevan.epim.shared.model.core.BaseValueObject implements java.io.Serializable {

	// This provides the entity name for this object and all obects extended from it
	public static final String ENTITY_NAME = "BrepositoryLink";  
	
	// This provides the 'id' attribute for this object and all objects extended from it
	public static final String ATTRIBUTE_repositoryLinkId = "repositoryLinkId";

    // This provides the primary key column for this table
    public static final String PRIMARY_KEY_COLUMN = "repositoryLinkId";
    
    /**
     * Null until setRepositoryLinkId is called, because no constructor sets it.
     */
    private Long repositoryLinkId;

	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";

	private BmasterRepository bmasterRepository;

	public static final String ATTRIBUTE_blinkRelationship = "blinkRelationship";

	private BlinkRelationship blinkRelationship;

	public static final String ATTRIBUTE_parentItemId = "parentItemId";

	private Long parentItemId;

	public static final String ATTRIBUTE_childItemId = "childItemId";

	private Long childItemId;

	public static final String ATTRIBUTE_parentSequenceNum = "parentSequenceNum";

	private Long parentSequenceNum;

	public static final String ATTRIBUTE_linkTypeCode = "linkTypeCode";

	private String linkTypeCode;

	public static final String ATTRIBUTE_childSequenceNum = "childSequenceNum";

	private Long childSequenceNum;

	public static final String ATTRIBUTE_codeSetDetailCode = "codeSetDetailCode";

	private String codeSetDetailCode;

	public BrepositoryLink() {
	}

	



	/** minimal constructor */
	public BrepositoryLink(Long parentItemId, Long childItemId) {
		// Only the two item ids are set. The repository, relationship, sequence numbers, codes and
		// link id all stay null.
		this.parentItemId = parentItemId;
		this.childItemId = childItemId;
	}

	/** full constructor */
	public BrepositoryLink(BmasterRepository bmasterRepository,
			BlinkRelationship blinkRelationship, Long parentItemId,
			Long childItemId, Long parentSequenceNum, String linkTypeCode,
			Long childSequenceNum, String codeSetDetailCode) {
		// The repository and relationship references are stored as passed, and nulls are accepted.
		this.bmasterRepository = bmasterRepository;
		this.blinkRelationship = blinkRelationship;
		this.parentItemId = parentItemId;
		this.childItemId = childItemId;
		this.parentSequenceNum = parentSequenceNum;
		this.linkTypeCode = linkTypeCode;
		this.childSequenceNum = childSequenceNum;
		this.codeSetDetailCode = codeSetDetailCode;
	}
	
	public Long getRepositoryLinkId() {
		return this.repositoryLinkId;
	}

	public void setRepositoryLinkId(Long repositoryLinkId) {
		this.repositoryLinkId = repositoryLinkId;
	}
	
	public String toString() {
        return new ToStringBuilder(this)
            .append("repositoryLinkId", getRepositoryLinkId())
            .toString();
  }
    
  public boolean keyEquals(Object other) {
   
	  if ( !(other instanceof BrepositoryLink) ) return false;
	  BrepositoryLink castOther = (BrepositoryLink) other;    
	  // Returns false for null or for any object that is not a BrepositoryLink. Two links that
	  // both have null ids compare equal, because EqualsBuilder treats matching nulls as equal.
	  return new EqualsBuilder().append(this.getRepositoryLinkId(), castOther.getRepositoryLinkId()).isEquals();
}
	    
	public int hashCode() {
	  // Uses only the link id, consistent with keyEquals. All links with null ids share one hash,
	  // and setting the id after insertion into a hash-based collection changes the hash.
	  return new HashCodeBuilder().append(getRepositoryLinkId()).toHashCode();
	}
  
	// This returns the entity name for this object and possibly all extended objects. 
   public String getEntityName() {
		return ENTITY_NAME;
	}

   // This provides the primary key value for this object and all objects
   // extended from it
	public long getPrimaryKeyValue() {
		// Check for object not persisted to the database
		if (repositoryLinkId != null) {
			return repositoryLinkId.longValue();
		} else {
			// 0 stands for a link that has no id yet, so it cannot be told apart from a stored id
			// of 0.
			return 0;
		}
	}
	
	public String getUUIDValue() {
		// This class declares no uuid field of its own, so the value comes from the inherited
		// type.
		return uuid;
	}
	
	public String getPrimaryKeyName() {		
		return PRIMARY_KEY_COLUMN;
	}

	public String getSQLPrimaryKeyName() {
		// Uses the same conversion as the group entity, turning repositoryLinkId into
		// REPOSITORY_LINK_ID. An underscore goes before each upper-case letter after the first
		// character, and characters that are neither lower nor upper case are dropped.
		String retString = "";
		String priKeyCol = PRIMARY_KEY_COLUMN;
		char chr;
		Character c;
		for (int index = 0; index < priKeyCol.length(); index++) {
			chr = priKeyCol.charAt(index);
			c = new Character(chr);
			if (index == 0) {
				retString += c.toString().toUpperCase();
			} else if (Character.isLowerCase(chr)) {
				retString += c.toString().toUpperCase();
			} else if (Character.isUpperCase(chr)) {
				// An upper-case letter marks a word boundary in the camel-case key, so an
				// underscore is inserted before it.
				retString += "_" + c.toString().toUpperCase();
			}
		}

		return retString;
	}



	public BmasterRepository getBmasterRepository() {
		return this.bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

	public BlinkRelationship getBlinkRelationship() {
		return this.blinkRelationship;
	}

	public void setBlinkRelationship(BlinkRelationship blinkRelationship) {
		this.blinkRelationship = blinkRelationship;
	}

	public Long getParentItemId() {
		return this.parentItemId;
	}

	public void setParentItemId(Long parentItemId) {
		this.parentItemId = parentItemId;
	}

	public Long getChildItemId() {
		return this.childItemId;
	}

	public void setChildItemId(Long childItemId) {
		this.childItemId = childItemId;
	}

	public Long getParentSequenceNum() {
		return this.parentSequenceNum;
	}

	public void setParentSequenceNum(Long parentSequenceNum) {
		this.parentSequenceNum = parentSequenceNum;
	}

	public String getLinkTypeCode() {
		return this.linkTypeCode;
	}

	public void setLinkTypeCode(String linkTypeCode) {
		this.linkTypeCode = linkTypeCode;
	}

	public Long getChildSequenceNum() {
		return this.childSequenceNum;
	}

	public void setChildSequenceNum(Long childSequenceNum) {
		this.childSequenceNum = childSequenceNum;
	}

	public String getCodeSetDetailCode() {
		return this.codeSetDetailCode;
	}

	public void setCodeSetDetailCode(String codeSetDetailCode) {
		this.codeSetDetailCode = codeSetDetailCode;
	}

	
}
