/*
 * Carries one repository entry: an id, name and description, plus audit fields for the creator,
 * the last updater and the two timestamps. The two LocalDateTime fields are read and written
 * through JsonDateDeserializer and JsonDateSerializer instead of the mapper's defaults. Their JSON
 * form is therefore whatever those classes define, while the ids and strings use ordinary bean
 * mapping.
 */
package com.mitevan.epim.restservice.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import java.time.LocalDateTime;

public class RepositoryFolderListDTO extends BaseDTO {

	private Long repositoryId;
	private String name;
	private String description;
	private Long createdBy;
	/**
	 * Jackson honours these field annotations even though access goes through the public getter
	 * and setter, because it merges the annotations of a field and its accessors into one
	 * property.
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	private Long lastUpdateBy;
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;

	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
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
}
