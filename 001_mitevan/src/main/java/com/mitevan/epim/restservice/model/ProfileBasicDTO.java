/*
 * Carries the basic fields of a profile as a mutable bean whose accessors only read and write
 * fields, with no checks or defaults. The two timestamps go to and from JSON through the project's
 * own date serializer and deserializer rather than Jackson's default handling, so their text form
 * is set there. The multilanguage name and description maps override accessors declared in
 * BaseDTO, and toString reports every field by reflection.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ProfileBasicDTO extends BaseDTO {

	private Long profileId;
	private String name;
	private String description;
	private String currencyFormat;
	/**
	 * Both directions of JSON conversion for the creation time use the custom classes, so a format
	 * change must be made in both for a written value to be read back.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime creationDatetime;

	private Long createdBy;
	/**
	 * Same custom pair as the creation time, applied here to the last update time.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;

	private Long lastUpdateBy;
	private String formatTypeCode;
	private Long completedInd;
	/**
	 * Both taxonomy id lists are kept as single strings; nothing here splits or checks them, so
	 * any format is fixed by the code that builds and reads them.
	 */
	private String taxonomyIdList;
	private String repositoryTaxonomyIdList;
	/**
	 * Raw HashMap with no type arguments, so keys and values are not checked at compile time and
	 * any casts fall to the caller.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;
	private Long attrChgFinaInd;

	public ProfileBasicDTO() {

	}

	/**
	 * Reflection also includes fields inherited from BaseDTO and prints the maps through their own
	 * toString.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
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
	 * Because this overrides BaseDTO's accessor, code holding a BaseDTO reference reads this
	 * class's field.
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

	public Long getAttrChgFinaInd() {
		return attrChgFinaInd;
	}

	public void setAttrChgFinaInd(Long attrChgFinaInd) {
		this.attrChgFinaInd = attrChgFinaInd;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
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

	public String getCurrencyFormat() {
		return currencyFormat;
	}

	public void setCurrencyFormat(String currencyFormat) {
		this.currencyFormat = currencyFormat;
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

	public String getFormatTypeCode() {
		return formatTypeCode;
	}

	public void setFormatTypeCode(String formatTypeCode) {
		this.formatTypeCode = formatTypeCode;
	}

	public Long getCompletedInd() {
		return completedInd;
	}

	public void setCompletedInd(Long completedInd) {
		this.completedInd = completedInd;
	}

	public String getTaxonomyIdList() {
		return taxonomyIdList;
	}

	public void setTaxonomyIdList(String taxonomyIdList) {
		this.taxonomyIdList = taxonomyIdList;
	}

	public String getRepositoryTaxonomyIdList() {
		return repositoryTaxonomyIdList;
	}

	public void setRepositoryTaxonomyIdList(String repositoryTaxonomyIdList) {
		this.repositoryTaxonomyIdList = repositoryTaxonomyIdList;
	}

}
