/*
 * Holds one source-column-to-attribute mapping with its target repository, link, language
 * extension, and key and override flags, as a mutable bean with no validation.
 */
package com.mitevan.epim.restservice.model;

public class FileMappingDTO {
	/**
	 * The explicit null initialisers match Java's default for object fields, so attributeId and
	 * sourceColName behave the same as the uninitialised colPosition.
	 */
	private Long attributeId = null;
	private Long colPosition ;
	private String sourceColName = null;
	private String defaultValue;
	/**
	 * pkeyInd is a boxed Long that may be null, while overrideOptionInd below is a primitive
	 * boolean that defaults to false and can never be null.
	 */
	private Long pkeyInd;
	private boolean overrideOptionInd;
	private String columnAlias;
	private Long linkId;
	private Long targetRepoId;
	private String languageExt;
	

	public Long getTargetRepoId() {
		return targetRepoId;
	}
	/**
	 * Accessors are not in field order; setTargetRepoId comes after the pkeyInd pair.
	 */
	public Long getPkeyInd() {
		return pkeyInd;
	}
	public void setPkeyInd(Long pkeyInd) {
		this.pkeyInd = pkeyInd;
	}
	public void setTargetRepoId(Long targetRepoId) {
		this.targetRepoId = targetRepoId;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	public boolean isOverrideOptionInd() {
		return overrideOptionInd;
	}
	public void setOverrideOptionInd(boolean overrideOptionInd) {
		this.overrideOptionInd = overrideOptionInd;
	}
	public String getColumnAlias() {
		return columnAlias;
	}
	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}
	public Long getLinkId() {
		return linkId;
	}
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}
	public Long getColPosition() {
		return colPosition;
	}
	
	public void setColPosition(Long colPosition) {
		this.colPosition = colPosition;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public String getSourceColName() {
		return sourceColName;
	}
	public void setSourceColName(String sourceColName) {
		this.sourceColName = sourceColName;
	}
	public String getLanguageExt() {
		return languageExt;
	}
	public void setLanguageExt(String languageExt) {
		this.languageExt = languageExt;
	}
}
