/*
 * Holds the header of an import template: ids, name and description, validation and callout class
 * paths, several Long indicators, a type code, uuid, multi-language maps and audit stamps. It
 * extends BaseDTO and supplies its multi-language accessors, while ImportTemplateDTO adds the node
 * list and repository on top. Only writing the two date fields is customised; reading them is left
 * to the mapper's own LocalDateTime handling.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ImportTemplateBasicDTO extends BaseDTO  {
	private Long templateId;
	private Long fileDefinitionId;
	private String name;
	private String description;
	/**
	 * Class paths are kept as text only; this class neither loads nor checks them.
	 */
	private String validationClasspath;  
	private String calloutClasspath; 
	/**
	 * Long rather than boolean indicators, so absent means null and callers must test for null
	 * before unboxing.
	 */
	private Long validationInd; 
	private Long replaceRepoInd;
	private Long aliasFormatInd;
	private Long repositoryReplacementInd;
	/**
	 * ImportTemplateDTO declares its own typeCode and overrides both accessors, so for those
	 * instances this field is not reached through getTypeCode or setTypeCode.
	 */
	private Long typeCode;
	private String uuid;
	/**
	 * Private here, unlike the package-visible maps of the group DTOs; the setters still keep the
	 * caller's map itself.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;
	
	/**
	 * Only a serializer is attached, so output uses the project's date format while input uses
	 * whatever the mapper does for LocalDateTime.
	 */
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	private Long createdBy;
	
	@JsonSerialize(using=JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;
	private Long lastUpdateBy;
		
	public ImportTemplateBasicDTO () {}

	@Override
	public String toString() {
		// Reflection includes the BaseDTO fields as well as these, so new fields show up without
		// edits.
		return ToStringBuilder.reflectionToString(this);
	}
	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getRepositoryReplacementInd() {
		return repositoryReplacementInd;
	}

	public void setRepositoryReplacementInd(Long repositoryReplacementInd) {
		this.repositoryReplacementInd = repositoryReplacementInd;
	}

	public Long getFileDefinitionId() {
		return fileDefinitionId;
	}

	public void setFileDefinitionId(Long fileDefinitionId) {
		this.fileDefinitionId = fileDefinitionId;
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

	public Long getAliasFormatInd() {
		return aliasFormatInd;
	}

	public void setAliasFormatInd(Long aliasFormatInd) {
		this.aliasFormatInd = aliasFormatInd;
	}

	public Long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/* (non-Javadoc)
	 * @see com.mitevan.epim.restservice.model.BaseDTO#getNameMlang()
	 */
	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}

	/* (non-Javadoc)
	 * @see com.mitevan.epim.restservice.model.BaseDTO#setNameMlang(java.util.HashMap)
	 */
	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}

	/* (non-Javadoc)
	 * @see com.mitevan.epim.restservice.model.BaseDTO#getDescMlang()
	 */
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}

	/* (non-Javadoc)
	 * @see com.mitevan.epim.restservice.model.BaseDTO#setDescMlang(java.util.HashMap)
	 */
	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
	
	public Long getValidationInd() {
		return validationInd;
	}
	
	public void setValidationInd(Long validationInd) {
		this.validationInd = validationInd;
	}
	
	public Long getReplaceRepoInd() {
		return replaceRepoInd;
	}
	
	public void setReplaceRepoInd(Long replaceRepoInd) {
		this.replaceRepoInd = replaceRepoInd;
	}
	
	public String getCalloutClasspath() {
		return calloutClasspath;
	}
	
	public void setCalloutClasspath(String calloutClasspath) {
		this.calloutClasspath = calloutClasspath;
	}
	
	public String getValidationClasspath() {
		return validationClasspath;
	}
	
	public void setValidationClasspath(String validationClasspath) {
		this.validationClasspath = validationClasspath;
	}
}
