/*
 * Holds one data-source record as plain mutable state. It carries identifiers, a DSN type code,
 * remote user and password strings, file name and file-location flags, JDBC driver and connection
 * URL, number formatting, audit fields, a uuid string and a list of import configuration ids.
 * Accessors read or write fields directly with no checks or copying, so a getter always returns
 * the value last set, including null.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataSourceDTO {
	private Long dataSourceId;
	private Long repositoryId;
	private Long fileDefinitionId;
	private String description;
	private String name;
	private String dsnTypeCode;
	private String rmtUser;
	/**
	 * The password is kept and returned as a plain String exactly as given; this class does no
	 * encoding or masking of it.
	 */
	private String rmtPassword;
	private Long validInd;
	private String fileName;
	/**
	 * Flags such as relativeFileInd, authRequiredInd, serverFileInd and deleteAfterSyncInd are
	 * boxed Long values. Each is null until set, and the class imposes no allowed range on them.
	 */
	private Long relativeFileInd;
	private String jdbcDriver;
	private String connectionUrl;
	private Long authRequiredInd;
	/**
	 * Both Timestamp fields share their object by reference with callers; neither the setter nor
	 * the getter makes a copy.
	 */
	private java.sql.Timestamp creationDatetime;
	private Long createdBy;
	private java.sql.Timestamp lastUpdateDatetime;
	private Long lastUpdateBy;
	private String numberFormatting;
	private Long serverFileInd;
	private Long deleteAfterSyncInd;
	/**
	 * Stored as a String with no format check, so any text, including empty or null, is accepted.
	 */
	private String uuid;
	
	private HashMap nameMlang;
    private HashMap descMlang;
    /**
     * Starts as an empty list, so a fresh DTO never returns null here. setImportConfigIdList can
     * replace it with any list or with null, and getImportConfigIdList hands back the live list
     * itself.
     */
    private List<Long> importConfigIdList = new ArrayList<Long>(0);

	public Long getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public Long getFileDefinitionId() {
		return fileDefinitionId;
	}
	public void setFileDefinitionId(Long fileDefinitionId) {
		this.fileDefinitionId = fileDefinitionId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDsnTypeCode() {
		return dsnTypeCode;
	}
	public void setDsnTypeCode(String dsnTypeCode) {
		this.dsnTypeCode = dsnTypeCode;
	}
	public String getRmtUser() {
		return rmtUser;
	}
	public void setRmtUser(String rmtUser) {
		this.rmtUser = rmtUser;
	}
	public String getRmtPassword() {
		return rmtPassword;
	}
	public void setRmtPassword(String rmtPassword) {
		this.rmtPassword = rmtPassword;
	}
	public Long getValidInd() {
		return validInd;
	}
	public void setValidInd(Long validInd) {
		this.validInd = validInd;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public Long getRelativeFileInd() {
		return relativeFileInd;
	}
	public void setRelativeFileInd(Long relativeFileInd) {
		this.relativeFileInd = relativeFileInd;
	}
	public String getJdbcDriver() {
		return jdbcDriver;
	}
	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}
	public String getConnectionUrl() {
		return connectionUrl;
	}
	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}
	public Long getAuthRequiredInd() {
		return authRequiredInd;
	}
	public void setAuthRequiredInd(Long authRequiredInd) {
		this.authRequiredInd = authRequiredInd;
	}
	public java.sql.Timestamp getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(java.sql.Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public java.sql.Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	
	public String getNumberFormatting() {
		return numberFormatting;
	}
	public void setNumberFormatting(String numberFormatting) {
		this.numberFormatting = numberFormatting;
	}
	public Long getServerFileInd() {
		return serverFileInd;
	}
	public void setServerFileInd(Long serverFileInd) {
		this.serverFileInd = serverFileInd;
	}
	public Long getDeleteAfterSyncInd() {
		return deleteAfterSyncInd;
	}
	public void setDeleteAfterSyncInd(Long deleteAfterSyncInd) {
		this.deleteAfterSyncInd = deleteAfterSyncInd;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	/**
	 * Elements are boxed Long, so the list accepts duplicate ids and null entries without
	 * complaint.
	 */
	public List<Long> getImportConfigIdList() {
		return importConfigIdList;
	}
	public void setImportConfigIdList(List<Long> importConfigIdList) {
		this.importConfigIdList = importConfigIdList;
	}
	
	
}
