package com.mitevan.epim.restservice.model;

import java.sql.Timestamp;

import org.springframework.hateoas.ResourceSupport;

/**
* AttrSecurityFilterDTO Object
*
*/
public class AttrSecurityFilterDTO extends ResourceSupport{
	
	// PK
	private Long  attrSecurityFilterId;
	
	// Name 
	private String name;
	
	// Seeded indicator
	private Long seededInd;
	
	// Created by, etc.
	
    private Long createdBy;
    
    /**
     * The getter returns this same mutable Timestamp, so changes a caller makes to it show up in
     * this DTO.
     */
    private Timestamp creationDatetime;
    
    private Long lastUpdateBy;
    
    /**
     * Same sharing as creationDatetime. The returned Timestamp is not a separate copy.
     */
    private Timestamp lastUpdateDatetime;
	
    /**
     * No default is assigned, so this reads null until set.
     */
    private Long profileId;
    
    
    
	/**
	 * @return the attrSecurityFilterId
	 */
	public Long getAttrSecurityFilterId() {
		// The key is named attrSecurityFilterId because ResourceSupport already defines getId()
		// returning a Link. A getId() returning Long here would clash with it.
		return attrSecurityFilterId;
	}



	/**
	 * @param attrSecurityFilterId the attrSecurityFilterId to set
	 */
	public void setAttrSecurityFilterId(Long attrSecurityFilterId) {
		this.attrSecurityFilterId = attrSecurityFilterId;
	}



	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}



	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}



	/**
	 * @return the seededInd
	 */
	public Long getSeededInd() {
		return seededInd;
	}



	/**
	 * @param seededInd the seededInd to set
	 */
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}



	/**
	 * @return the createdBy
	 */
	public Long getCreatedBy() {
		return createdBy;
	}



	/**
	 * @param createdBy the createdBy to set
	 */
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}



	/**
	 * @return the creationDatetime
	 */
	public Timestamp getCreationDatetime() {
		return creationDatetime;
	}



	/**
	 * @param creationDatetime the creationDatetime to set
	 */
	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}



	/**
	 * @return the lastUpdateBy
	 */
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}



	/**
	 * @param lastUpdateBy the lastUpdateBy to set
	 */
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}



	/**
	 * @return the lastUpdateDatetime
	 */
	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}



	/**
	 * @param lastUpdateDatetime the lastUpdateDatetime to set
	 */
	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}



	/**
	 * @return the profileId
	 */
	public Long getProfileId() {
		return profileId;
	}



	/**
	 * @param profileId the profileId to set
	 */
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
}
