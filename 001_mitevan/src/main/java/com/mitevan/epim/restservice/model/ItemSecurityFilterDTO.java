package com.mitevan.epim.restservice.model;

import java.sql.Timestamp;
import java.util.List;

/**
 * Holds one filter's header fields plus its attribute rows in bitemSecFilterAttrs. Unlike
 * ItemSecurityFilterAttrDTO, this class does not declare Serializable itself.
 */
public class ItemSecurityFilterDTO extends BaseDTO {

	private Long itemSecurityFilterId;
	private String name;
	private String description;
	private Long andOrInd;
	private Long readEditInd;
	private Long createdBy;
	/**
	 * Timestamp is mutable and the getters return the stored object, so changing a getter's result
	 * changes this DTO.
	 */
	private Timestamp creationDatetime;
	private Long lastUpdateBy;
	private Timestamp lastUpdateDatetime;
	
	private Long repositoryId; 
	private Long profileId;

	/**
	 * Starts null. The getter returns the stored list itself, not a copy.
	 */
	private List<ItemSecurityFilterAttrDTO> bitemSecFilterAttrs;
	

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Long getItemSecurityFilterId() {
		return itemSecurityFilterId;
	}

	public void setItemSecurityFilterId(Long itemSecurityFilterId) {
		this.itemSecurityFilterId = itemSecurityFilterId;
	}


	public Long getProfileId() {
		return profileId;
	}

	/**
	 * The argument is an id and is stored in profileId.
	 */
	public void setProfileId(Long profile) {
		this.profileId = profile;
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
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the andOrInd
	 */
	public Long getAndOrInd() {
		return andOrInd;
	}
	/**
	 * @param andOrInd the andOrInd to set
	 */
	public void setAndOrInd(Long andOrInd) {
		this.andOrInd = andOrInd;
	}
	/**
	 * @return the readEditInd
	 */
	public Long getReadEditInd() {
		return readEditInd;
	}
	/**
	 * @param readEditInd the readEditInd to set
	 */
	public void setReadEditInd(Long readEditInd) {
		this.readEditInd = readEditInd;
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
	 * @return the bitemSecFilterAttrs
	 */
	public List<ItemSecurityFilterAttrDTO> getBitemSecFilterAttrs() {
		return bitemSecFilterAttrs;
	}
	/**
	 * @param bitemSecFilterAttrs the bitemSecFilterAttrs to set
	 */
	public void setBitemSecFilterAttrs(
			List<ItemSecurityFilterAttrDTO> bitemSecFilterAttrs) {
		this.bitemSecFilterAttrs = bitemSecFilterAttrs;
	}

	/**
	 * Built by hand, so a field added later is printed only if it is also added here. Labels do
	 * not all match field names: profileId is printed as bprofile.
	 */
	@Override
	public String toString() {
		return "ItemSecurityFilterDTO ["
				+ "itemSecurityFilterId=" + itemSecurityFilterId
				+ ", bprofile=" + profileId
				+ ", name=" + name
				+ ", description=" + description
				+ ", andOrInd=" + andOrInd
				+ ", readEditInd=" + readEditInd
				+ ", createdBy=" + createdBy
				+ ", creationDatetime=" + creationDatetime 
				+ ", lastUpdateBy=" + lastUpdateBy
				+ ", lastUpdateDatetime=" + lastUpdateDatetime
				+ ", bitemSecFilterAttrs=" 
				+ "]";
	}

}
