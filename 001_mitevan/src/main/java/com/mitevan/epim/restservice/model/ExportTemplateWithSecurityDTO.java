/*
 * Carries one export template together with the current user's permissions on it. It extends
 * BaseDTO and overrides that class's multilingual name and description accessors, so the maps are
 * kept in this class's own fields. Both timestamps go through the custom Jackson
 * JsonDateSerializer and JsonDateDeserializer, so their JSON text form is set by those classes
 * rather than by Jackson's default handling of LocalDateTime. The three can flags are not derived
 * from any other field: whoever builds the DTO must set them, and they stay false otherwise.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

public class ExportTemplateWithSecurityDTO extends BaseDTO{
	private Long templateId;
	private Long repositoryId;
	private Long codeSetId;
	private Long iconRepoId;
	private Long templateGroupId;
	private Long styleMapId;
	private String name;
	private String description;
	/**
	 * The annotations apply only to this field; lastUpdateDatetime repeats them below, and a new
	 * date field needs the same pair to be written in the same form.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)	
	private LocalDateTime creationDatetime;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)	
	private LocalDateTime lastUpdateDatetime;

	private Long createdBy;
	private Long lastUpdateBy;
	private Long taxonomyLocationInd;
	/**
	 * typeCode, aliasFormatCode and validationLevel are plain numbers; this class defines no
	 * allowed values for them.
	 */
	private Long typeCode;
	private Long aliasFormatCode;
	private Long validationLevel;
	private String uuid;
	/**
	 * Raw HashMap: keys and values are untyped, so readers must cast entries, and this class puts
	 * no rule on which keys are present.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;
	private String delimiter;
	private String qualifier;
	/**
	 * Only a class name string; it is not loaded or checked here.
	 */
	private String customCalloutClass;
	/**
	 * Kept as raw JSON text; nothing in this class parses or checks it, so malformed JSON passes
	 * through unchanged.
	 */
	private String customCalloutConfigJsonStr;
	/**
	 * Like customCalloutConfigJsonStr, held as unparsed JSON text.
	 */
	private String channelUseJsonStr;

	/**
	 * All three flags are package-private and default to false, so a DTO built without setting
	 * them reports that the user can neither read, edit nor delete.
	 */
	boolean canRead = false;
	boolean canEdit = false;
	boolean canDelete = false;
	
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
	/**
	 * Overrides BaseDTO's accessor, so callers holding a BaseDTO reference read and write this
	 * class's own nameMlang field.
	 */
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
	public boolean isCanRead() {
		return canRead;
	}
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}
	public boolean isCanEdit() {
		return canEdit;
	}
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
	public boolean isCanDelete() {
		return canDelete;
	}
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
}
