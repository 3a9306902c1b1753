/*
 * Holds a style map group for JSON transfer: its id, name and description, a numeric group type
 * and sequence number, plus audit timestamps and the Long ids of the users who created and last
 * updated it. It extends BaseDTO, whose members are not repeated here. When Jackson writes the
 * object, the two LocalDateTime fields pass through JsonDateSerializer.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

public class ExportStyleGroupDTO extends BaseDTO {

	private Long styleMapGroupId;

	private String name;

	private String description;

	private Long groupType;

	private Long sequenceNum;

	/**
	 * Only a serializer is declared on the two timestamps. Writing JSON uses JsonDateSerializer,
	 * while reading these fields is left to the ObjectMapper's own LocalDateTime handling.
	 */
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime creationDatetime;

	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;

	/**
	 * createdBy and lastUpdateBy are numeric ids, not user names.
	 */
	private Long createdBy;

	private Long lastUpdateBy;

	public Long getStyleMapGroupId() {
		return styleMapGroupId;
	}

	public void setStyleMapGroupId(Long styleMapGroupId) {
		this.styleMapGroupId = styleMapGroupId;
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

	public Long getGroupType() {
		return groupType;
	}

	public void setGroupType(Long groupType) {
		this.groupType = groupType;
	}

	public Long getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}

	public LocalDateTime getCreationDatetime() {
		return creationDatetime;
	}

	public void setCreationDatetime(LocalDateTime creationDatetime) {
		this.creationDatetime = creationDatetime;
	}

	public LocalDateTime getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}

	public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}

	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}

	/**
	 * Builds the text by hand from the nine fields declared in this class, so nothing inherited
	 * from BaseDTO appears in it. A field added here must also be added to this string. The
	 * timestamps print through LocalDateTime.toString, not through JsonDateSerializer.
	 */
	@Override
	public String toString() {
		return "ExportStyleGroupDTO [styleMapGroupId=" + styleMapGroupId + ", name=" + name + ", description="
				+ description + ", groupType=" + groupType + ", sequenceNum=" + sequenceNum + ", creationDatetime="
				+ creationDatetime + ", lastUpdateDatetime=" + lastUpdateDatetime + ", createdBy=" + createdBy
				+ ", lastUpdateBy=" + lastUpdateBy + "]";
	}

	
}
