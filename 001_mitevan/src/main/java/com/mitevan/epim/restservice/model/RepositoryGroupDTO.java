/*
 * Carries one repository group: an id, name, description, seededInd, sequenceNum and uuid, plus
 * audit ids and timestamps and two raw HashMaps, nameMlang and descMlang. The timestamps use
 * JsonDateDeserializer and JsonDateSerializer, as in RepositoryFolderListDTO, so both classes give
 * those fields the same JSON form. The Mlang accessors override supertype methods, so code working
 * on that supertype reads and writes these maps through them.
 */
package com.mitevan.epim.restservice.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import java.time.LocalDateTime;
import java.util.HashMap;

public class RepositoryGroupDTO extends BaseDTO {

	private Long repositoryGroupId;
	private String name;
	private String description;
	/**
	 * seededInd is a Long indicator, not a boolean. It holds whatever number is set and is null
	 * when absent.
	 */
	private Long seededInd;
	private Long sequenceNum;
	private String uuid;
	private Long createdBy;
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	private Long lastUpdateBy;
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;
	/**
	 * These are raw maps with no key or value types. They are stored and handed out by reference,
	 * so a caller that changes a returned map changes this DTO.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;

	public Long getRepositoryGroupId() {
		return repositoryGroupId;
	}
	public void setRepositoryGroupId(Long repositoryGroupId) {
		this.repositoryGroupId = repositoryGroupId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getSeededInd() {
		return seededInd;
	}
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}
	public Long getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public LocalDateTime getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(LocalDateTime creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public LocalDateTime getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}
	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}
	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
}
