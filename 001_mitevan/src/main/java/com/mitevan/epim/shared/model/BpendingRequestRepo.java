/*
 * Holds one link between a BpendingRequest and a BmasterRepository, identified by its own Long id,
 * with constants giving the attribute names and the matching table and column names for mapping.
 * Identity for keyEquals, hashCode and the primary-key accessors rests on the id alone; the two
 * linked objects play no part in them.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class BpendingRequestRepo extends BaseValueObject implements Serializable {

	public static final String ENTITY_NAME = "BpendingRequestRepo";
	
	public static final String ATTRIBUTE_pendingRequestRepoId = "pendingRequestRepoId";
	public static final String PRIMARY_KEY_COLUMN = ATTRIBUTE_pendingRequestRepoId;
	/**
	 * Stays null until set through setPendingRequestRepoId; neither constructor assigns it.
	 */
	private Long pendingRequestRepoId;
	
	public static final String ATTRIBUTE_bpendingRequest = "bpendingRequest";
	private BpendingRequest bpendingRequest;
	
	public static final String ATTRIBUTE_bmasterRepository = "bmasterRepository";
	private BmasterRepository bmasterRepository;
	
	public static final String SQL_ENTITY_NAME = "B_PENDING_REQUEST_REPO";
	
	public static final String SQL_ATTRIBUTE_pendingRequestRepoId = "PENDING_REQUEST_REPO_ID";
	
	public static final String SQL_ATTRIBUTE_pendingRequestId = "PENDING_REQUEST_ID"; 
	
	public static final String SQL_ATTRIBUTE_master_repositoryId = "MASTER_REPOSITORY_ID"; 

	public BpendingRequestRepo() {
	}

	/**
	 * Leaves the id null, so the new link has no key value until one is set.
	 */
	public BpendingRequestRepo(BpendingRequest pendingRequest, BmasterRepository bmasterRepository) {

		this.bpendingRequest = pendingRequest;
		this.bmasterRepository = bmasterRepository;

	}


	public Long getPendingRequestRepoId() {
		return this.pendingRequestRepoId;
	}
	
	public void setPendingRequestRepoId(Long pendingRequestRepoId) {
		this.pendingRequestRepoId = pendingRequestRepoId;
	}
	
	public String toString() {
		return new ToStringBuilder(this)
			.append("pendingRequestRepoId", getPendingRequestRepoId())
			.toString();
		}
	
	
	/**
	 * Compares ids only; EqualsBuilder treats two null ids as equal, so any two instances without
	 * an id are key-equal.
	 */
	public boolean keyEquals(Object other) {
		if ( !(other instanceof BpendingRequestRepo) ) return false;
			BpendingRequestRepo castOther = (BpendingRequestRepo) other;
			return new EqualsBuilder().append(this.getPendingRequestRepoId(),
			castOther.getPendingRequestRepoId()).isEquals();
	}

	
	/**
	 * Built from the id alone, so the value differs before and after an id is assigned.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(getPendingRequestRepoId()).toHashCode();
	}
	
	public String getEntityName() {
		return ENTITY_NAME;
	}
	
	/**
	 * Returns 0 when no id is set, so a caller cannot tell a missing id from an id of 0.
	 */
	public long getPrimaryKeyValue() {
		if(null != this.pendingRequestRepoId)
			return this.pendingRequestRepoId.longValue();
		return 0;
	}

	/**
	 * Reads the uuid field inherited from BaseValueObject.
	 */
	public String getUUIDValue() {
		return this.uuid;
	}

	public String getPrimaryKeyName() {
		return ATTRIBUTE_pendingRequestRepoId;
	}

	// Converts the camel-case key name into an upper-case, underscore-separated column name
	public String getSQLPrimaryKeyName() {
	     // For "pendingRequestRepoId" the first letter becomes P, each lowercase letter is
	     // uppercased and each uppercase letter gets a leading underscore, giving
	     // PENDING_REQUEST_REPO_ID, the same as SQL_ATTRIBUTE_pendingRequestRepoId.
	     String retString = "";
	     String priKeyCol = ATTRIBUTE_pendingRequestRepoId;
	     for (int index=0; index < priKeyCol.length(); index++) {
	          char chr = priKeyCol.charAt(index);
	          Character c = new Character(chr);
	          // A character that is neither lower nor upper case, such as a digit, matches no
	          // branch after the first and is dropped.
	          if (index == 0)
	               retString = retString + c.toString().toUpperCase();
	          else if (Character.isLowerCase(chr))
	               retString = retString + c.toString().toUpperCase();
	          else if (Character.isUpperCase(chr))
	               retString = retString + "_" + c.toString().toUpperCase();
	     }
	     return retString;
	}
	
	
	
	public BpendingRequest getBpendingRequest() {
		return bpendingRequest;
	}

	public void setBpendingRequest(BpendingRequest bpendingRequest) {
		this.bpendingRequest = bpendingRequest;
	}

	public BmasterRepository getBmasterRepository() {
		return bmasterRepository;
	}

	public void setBmasterRepository(BmasterRepository bmasterRepository) {
		this.bmasterRepository = bmasterRepository;
	}

}
