/*
 * Describes an export style map as a mutable bean on top of BaseDTO. It holds ids for the map and
 * its group, a name and a description, a list of design elements, and four audit fields for who
 * created and last updated it and when. The two timestamps are converted to and from JSON by the
 * project's own date serializer and deserializer, not by Jackson's default handling. Every other
 * field is plain storage with no checks.
 */
package com.mitevan.epim.restservice.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import java.time.LocalDateTime;
import java.util.List;

public class ExportStyleMapDTO extends BaseDTO {

	private Long styleMapId;
	private Long bstyleMapGroupId;
	private String name;
	private String description;
	/**
	 * The setter stores the caller's list reference itself, so later changes to that list show up
	 * in this DTO. The field stays null, not empty, until a list is set.
	 */
	private List<BdesignElementDTO> bdesignElements;
	/**
	 * The createdBy and lastUpdateBy fields are boxed Long ids, null until set.
	 */
	private Long createdBy;
	/**
	 * Jackson writes and reads this timestamp through JsonDateSerializer and JsonDateDeserializer,
	 * so its JSON form is whatever those classes produce and accept.
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	private Long lastUpdateBy;
	/**
	 * The same pair of converters is used here as for creationDatetime, so both timestamps share
	 * one JSON format.
	 */
	@JsonDeserialize(using=JsonDateDeserializer.class)
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;

	public Long getStyleMapId() {
		return styleMapId;
	}
	public void setStyleMapId(Long styleMapId) {
		this.styleMapId = styleMapId;
	}
	public Long getBstyleMapGroupId() {
		return bstyleMapGroupId;
	}
	public void setBstyleMapGroupId(Long bstyleMapGroupId) {
		this.bstyleMapGroupId = bstyleMapGroupId;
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
	public List<BdesignElementDTO> getBdesignElements() {
		return bdesignElements;
	}
	public void setBdesignElements(List<BdesignElementDTO> bdesignElements) {
		this.bdesignElements = bdesignElements;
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
