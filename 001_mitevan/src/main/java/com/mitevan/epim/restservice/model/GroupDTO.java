/*
 * Carries one group's id, name, description, audit stamps, uuid and two multi-language maps
 * between the REST layer and Jackson. Jackson views control which fields appear: groupId only
 * under DataWithId, name and description under JavaAPI, and the unannotated fields by the mapper's
 * default view inclusion. The multi-language accessors fill in the BaseDTO contract.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class GroupDTO extends BaseDTO {
	
	/**
	 * When a view is active, groupId is written only if that view is DataWithId or a subtype of
	 * it.
	 */
	@JsonView(ApiView.DataWithId.class)
	private Long groupId;

	@JsonView(ApiView.JavaAPI.class)
	private String name;
	
	@JsonView(ApiView.JavaAPI.class)
	private String description;
	
	/**
	 * Reading and writing both go through the project's date classes, so they, not the mapper, set
	 * this field's text format.
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	
	private Long createdBy;
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;
	private Long lastUpdateBy;
	private String uuid;

	/**
	 * Raw maps with package visibility and no view annotation; the setters below keep the caller's
	 * map itself, so later changes to that map show through this DTO.
	 */
	HashMap nameMlang;
	HashMap descMlang;

	public GroupDTO () {}

	@Override
	public String toString() {
		// Reflection walks the fields of this class and its superclasses, so a new field appears
		// in the output without editing this method.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}
	@Override
	public void setNameMlang(HashMap map) {
		nameMlang = map;
	}
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}
	@Override
	public void setDescMlang(HashMap map) {
		descMlang = map;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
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
	public LocalDateTime getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(LocalDateTime creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public LocalDateTime getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
