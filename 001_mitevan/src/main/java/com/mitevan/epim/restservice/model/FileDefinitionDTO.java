/*
 * Describes the layout of a data file and which other records refer to it. It carries the field
 * and record delimiters, the text qualifier, row markers and row numbers, flags held as Long
 * indicators, audit columns, and multilingual name and description maps. It also holds three child
 * lists: data sources, per-column layout mappings of type FileLayoutMappingDTO, and the ids of
 * import configurations. The class only stores values; it neither validates them nor relates the
 * fields to each other.
 */
package com.mitevan.epim.restservice.model;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileDefinitionDTO {

	private Long fileDefinitionId;
	private String name;
	private String formatTypeCode;
	private String fieldDelimiter;
	private String recordDelimiter;
	private String textQualifier;
	/**
	 * Rows can be bounded by marker strings or by the startRow and stopRow numbers. Nothing here
	 * checks that the two forms agree or that startRow is not greater than stopRow.
	 */
	private String beginRowMarker;
	private Long startRow;
	private Long stopRow;
	private String endRowMarker;
	/**
	 * These indicator fields are boxed Longs, not booleans, so each can also be null; unboxing a
	 * null one throws NullPointerException.
	 */
	private Long ignoreWhiteSpaceInd;
	private Long seededInd;
	private Long createdBy;
	/**
	 * Uses java.sql.Timestamp with no Jackson annotations, so its JSON form follows the mapper's
	 * default Timestamp handling, unlike the LocalDateTime fields of the export template DTO.
	 */
	private Timestamp creationDatetime;
	private Long lastUpdateBy;
	private Timestamp lastUpdateDatetime;
	private Long firstRowHeaderInd;
	private Long deleteAfterSyncInd;
	private String  uuid;
	/**
	 * Raw maps: entries are untyped and must be cast on read.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;
	/**
	 * The three lists start empty, so getters return a non-null list unless a setter was given
	 * null. The getters return the live list, so adding to one changes this definition.
	 */
	private List<DataSourceDTO> dataSourceList = new ArrayList();
	private List<FileLayoutMappingDTO> fileLayoutMappingList = new ArrayList();
	/**
	 * Holds only ids, not the import configuration objects themselves.
	 */
	private List<Long> importConfigIdList = new ArrayList<Long>();
	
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
	public String getFormatTypeCode() {
		return formatTypeCode;
	}
	public void setFormatTypeCode(String formatTypeCode) {
		this.formatTypeCode = formatTypeCode;
	}
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}
	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}
	public String getRecordDelimiter() {
		return recordDelimiter;
	}
	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}
	public String getTextQualifier() {
		return textQualifier;
	}
	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}
	public String getBeginRowMarker() {
		return beginRowMarker;
	}
	public void setBeginRowMarker(String beginRowMarker) {
		this.beginRowMarker = beginRowMarker;
	}
	public Long getStartRow() {
		return startRow;
	}
	public void setStartRow(Long startRow) {
		this.startRow = startRow;
	}
	public Long getStopRow() {
		return stopRow;
	}
	public void setStopRow(Long stopRow) {
		this.stopRow = stopRow;
	}
	public String getEndRowMarker() {
		return endRowMarker;
	}
	public void setEndRowMarker(String endRowMarker) {
		this.endRowMarker = endRowMarker;
	}
	public Long getIgnoreWhiteSpaceInd() {
		return ignoreWhiteSpaceInd;
	}
	public void setIgnoreWhiteSpaceInd(Long ignoreWhiteSpaceInd) {
		this.ignoreWhiteSpaceInd = ignoreWhiteSpaceInd;
	}
	public Long getSeededInd() {
		return seededInd;
	}
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public Timestamp getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public Long getFirstRowHeaderInd() {
		return firstRowHeaderInd;
	}
	public void setFirstRowHeaderInd(Long firstRowHeaderInd) {
		this.firstRowHeaderInd = firstRowHeaderInd;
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
	public HashMap getNameMlang() {
		return nameMlang;
	}
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}
	public HashMap getDescMlang() {
		return descMlang;
	}
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
	public List<DataSourceDTO> getDataSourceList() {
		return dataSourceList;
	}
	public void setDataSourceList(List<DataSourceDTO> dataSourceList) {
		this.dataSourceList = dataSourceList;
	}
	public List<FileLayoutMappingDTO> getFileLayoutMappingList() {
		return fileLayoutMappingList;
	}
	public void setFileLayoutMappingList(List<FileLayoutMappingDTO> fileLayoutMappingList) {
		this.fileLayoutMappingList = fileLayoutMappingList;
	}
	public List<Long> getImportConfigIdList() {
		return importConfigIdList;
	}
	/**
	 * Stores the given list reference as is.
	 */
	public void setImportConfigIdList(List<Long> importConfigIdList) {
		this.importConfigIdList = importConfigIdList;
	}
}
