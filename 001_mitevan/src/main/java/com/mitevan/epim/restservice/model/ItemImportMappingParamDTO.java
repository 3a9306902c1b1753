/*
 * Holds the parameters of an item import that describe the source: data source id, file name,
 * import config, type code, file format details and language. Each of its fields also appears in
 * ItemImportParamDTO with the same name and type. The values are only stored and returned.
 * toString reports every field by reflection.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemImportMappingParamDTO {
	private Long dsnId;
	private String sourceFileName;
	private Long importConfigId;
	private Long typeCode; 
	/**
	 * This is a primitive boolean, so it starts as false and cannot express "unset", unlike the
	 * boxed Long fields, which start as null.
	 */
	private boolean createSavedSetOnlyInd;
	
	private String fileType;
	private String fileEncoding;
	private String fieldDelimiter;
	private String textQualifier;	
	private Long headerRowNum;
	
	private Long languageId;
	private String fieldDelimiterType;

	/**
	 * reflectionToString reads every field by reflection each time it is called. A field added to
	 * this class therefore shows up in the output without any change to this method.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	public Long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

	public Long getLanguageId() {
		return languageId;
	}
	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public boolean isCreateSavedSetOnlyInd() {
		return createSavedSetOnlyInd;
	}
	public void setCreateSavedSetOnlyInd(boolean createSavedSetOnlyInd) {
		this.createSavedSetOnlyInd = createSavedSetOnlyInd;
	}
	public String getFileEncoding() {
		return fileEncoding;
	}
	public void setFileEncoding(String fileEncoding) {
		this.fileEncoding = fileEncoding;
	}
	public String getFieldDelimiter() {
		return fieldDelimiter;
	}
	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}
	public String getTextQualifier() {
		return textQualifier;
	}
	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}	
	public Long getImportConfigId() {
		return importConfigId;
	}
	public void setImportConfigId(Long importConfigId) {
		this.importConfigId = importConfigId;
	}
	public Long getDsnId() {
		return dsnId;
	}
	public void setDsnId(Long dsnId) {
		this.dsnId = dsnId;
	}
	public String getSourceFileName() {
		return sourceFileName;
	}
	public void setSourceFileName(String sourceFileName) {
		this.sourceFileName = sourceFileName;
	}
	
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public Long getHeaderRowNum() {
		return headerRowNum;
	}
	public void setHeaderRowNum(Long headerRowNum) {
		this.headerRowNum = headerRowNum;
	}
	public String getFieldDelimiterType() {
		return fieldDelimiterType;
	}
	public void setFieldDelimiterType(String fieldDelimiterType) {
		this.fieldDelimiterType = fieldDelimiterType;
	}
}
