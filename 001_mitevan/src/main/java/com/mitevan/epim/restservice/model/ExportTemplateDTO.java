/*
 * Carries an export template's full settings. These are ids tying it to a repository, code set,
 * icon repository, template group and style map, together with name, description, uuid, delimiter
 * and qualifier text, callout and channel JSON strings, and Long indicator codes. It extends
 * BaseDTO and overrides its multi-language name and description accessors, storing those maps in
 * fields of its own. Both audit timestamps go through JsonDateDeserializer when read and
 * JsonDateSerializer when written, so the JSON date text must be in a form both classes accept.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

public class ExportTemplateDTO extends BaseDTO {

	private Long templateId;

	private Long repositoryId;

	private Long codeSetId;
	
	private Long iconRepoId;

	private Long templateGroupId;
	
	private Long styleMapId;

	private String name;

	private String description;

	/**
	 * Declaring both converters means incoming JSON for these fields is parsed by the custom class
	 * as well as written by it. ExportStyleGroupDTO declares only the serializer.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime creationDatetime;

	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;

	private Long createdBy;

	private Long lastUpdateBy;

	/**
	 * The indicator and code fields are Long with no default, so each stays null until set, and
	 * unboxing an unset value throws NullPointerException.
	 */
	private Long taxonomyLocationInd;

	private Long typeCode;

	private Long aliasFormatCode;

	private Long validationLevel;
	
	private String uuid;
	
	/**
	 * nameMlang and descMlang are raw HashMaps, so their key and value types are not checked when
	 * the code compiles, and readers must cast whatever they take out.
	 */
	private HashMap nameMlang;
	
	private HashMap descMlang;
	
	
	/**
	 * These property names equal the "delimiter" and "qualifier" keys that
	 * ExpTemplateImportParamDTO defines for its fieldDelimiter and textQualifier constants.
	 */
	private String delimiter;
	
	private String qualifier;
	
	private String customCalloutClass;
	
	/**
	 * customCalloutConfigJsonStr and channelUseJsonStr hold JSON as plain text; nothing in this
	 * class parses or validates them.
	 */
	private String customCalloutConfigJsonStr;
	
	private String channelUseJsonStr;

	public String getChannelUseJsonStr() {
		return channelUseJsonStr;
	}

	public void setChannelUseJsonStr(String channelUseJsonStr) {
		this.channelUseJsonStr = channelUseJsonStr;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	
	
	public Long getIconRepoId() {
		return iconRepoId;
	}

	public void setIconRepoId(Long iconRepoId) {
		this.iconRepoId = iconRepoId;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Long getCodeSetId() {
		return codeSetId;
	}

	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}

	public Long getTemplateGroupId() {
		return templateGroupId;
	}

	public void setTemplateGroupId(Long templateGroupId) {
		this.templateGroupId = templateGroupId;
	}
	
	public Long getStyleMapId() {
		return styleMapId;
	}

	public void setStyleMapId(Long styleMapId) {
		this.styleMapId = styleMapId;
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

	public Long getTaxonomyLocationInd() {
		return taxonomyLocationInd;
	}

	public void setTaxonomyLocationInd(Long taxonomyLocationInd) {
		this.taxonomyLocationInd = taxonomyLocationInd;
	}

	public Long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

	public Long getAliasFormatCode() {
		return aliasFormatCode;
	}

	public void setAliasFormatCode(Long aliasFormatCode) {
		this.aliasFormatCode = aliasFormatCode;
	}

	public Long getValidationLevel() {
		return validationLevel;
	}

	public void setValidationLevel(Long validationLevel) {
		this.validationLevel = validationLevel;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	public String getCustomCalloutClass() {
		return customCalloutClass;
	}

	public void setCustomCalloutClass(String customCalloutClass) {
		this.customCalloutClass = customCalloutClass;
	}

	public String getCustomCalloutConfigJsonStr() {
		return customCalloutConfigJsonStr;
	}

	public void setCustomCalloutConfigJsonStr(String customCalloutConfigJsonStr) {
		this.customCalloutConfigJsonStr = customCalloutConfigJsonStr;
	}
	
}
