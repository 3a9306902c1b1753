/*
 * Collects the parameters of one import run as plain mutable properties: identity strings, the
 * source file name and type, delimiter and qualifier, header row, and start and stop line rules,
 * plus an open map from String keys to arbitrary values. The public String constants are keys
 * naming publication context fields in the spreadsheet, grouped by the section they belong to. No
 * method reads, checks or derives one property from another, so setters may run in any order and
 * keeping the values consistent is left to the caller. toString renders the whole object by
 * reflection.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ExpTemplateImportParamDTO {
	//=============================== constants ========================================
	/*
	 * field name mapping in spread sheet. This is the Publication Context object fields
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_name = "name";
	/**
	 * Each key is a compile-time String constant, so Java copies its text into every class that
	 * uses it; changing a value means recompiling those classes as well.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_description = "description";
	public static final String PUB_CONTEXT_OBJ_FIELD_taxonomyFmtAttrName = "taxonomyFmtAttrName";
	public static final String PUB_CONTEXT_OBJ_FIELD_taxonomyCodeSetName = "taxonomyCodeSetName";
	public static final String PUB_CONTEXT_OBJ_FIELD_extendedCodeSetName = "extendedCodeSetName";
	public static final String PUB_CONTEXT_OBJ_FIELD_iconRepositoryName = "iconRepositoryName";
	public static final String PUB_CONTEXT_OBJ_FIELD_customCalloutClass = "customCalloutClass";
	public static final String PUB_CONTEXT_OBJ_FIELD_customCalloutConfigJsonStr = "customCalloutConfigJsonStr";
	public static final String PUB_CONTEXT_OBJ_FIELD_pubTypeCode = "pubTypeCode";
	public static final String PUB_CONTEXT_OBJ_FIELD_taxonomyLocationInd = "taxonomyLocationInd";
	public static final String PUB_CONTEXT_OBJ_FIELD_aliasFormatInd = "aliasFormatInd";
	/**
	 * Unlike the keys around it, this one does not equal its constant's suffix: the column is
	 * "delimiter", and the next key is "qualifier". These match the delimiter and qualifier
	 * property names of ExportTemplateDTO, not fieldDelimiter and textQualifier here.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_fieldDelimiter = "delimiter";
	public static final String PUB_CONTEXT_OBJ_FIELD_textQualifier = "qualifier";
	public static final String PUB_CONTEXT_OBJ_FIELD_validationLevelInd = "validationLevelInd";
	public static final String PUB_CONTEXT_OBJ_FIELD_previewStyleMapName = "previewStyleMapName";

	/***
	 * Root repository and repository fields.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoName = "rootRepoName";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoTexonomyLinkName = "rootRepoTexonomyLinkName";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoImageFmtAttrName = "rootRepoImageFmtAttrName";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoImageMaxCount = "rootRepoImageMaxCount";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoShortName = "rootRepoShortName";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoDynAssocName = "rootRepoDynAssocName";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoSplitFileInd = "rootRepoSplitFileInd";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoUuid = "rootRepoUuid";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoDynControlAttrList = "rootRepoDynControlAttrList";
	public static final String PUB_CONTEXT_OBJ_FIELD_rootRepoDynControlAttrCSDescInd = "rootRepoDynControlAttrCSDescInd";
	/**
	 * From here the keys drop the rootRepo prefix. Five of them share a suffix with a rootRepo key
	 * above (shortName, imageFmtAttrName, imageMaxCount, splitFileInd, dynAssocName), so
	 * rootRepoShortName and shortName, for example, are different columns and must not be swapped
	 * when a lookup is built.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_repoDataLinkName = "repoDataLinkName";
	public static final String PUB_CONTEXT_OBJ_FIELD_typeCode = "typeCode";
	public static final String PUB_CONTEXT_OBJ_FIELD_shortName = "shortName";
	public static final String PUB_CONTEXT_OBJ_FIELD_imageFmtAttrName = "imageFmtAttrName";
	public static final String PUB_CONTEXT_OBJ_FIELD_imageMaxCount = "imageMaxCount";
	public static final String PUB_CONTEXT_OBJ_FIELD_splitFileInd = "splitFileInd";
	public static final String PUB_CONTEXT_OBJ_FIELD_dynAssocName = "dynAssocName";

	/***
	 * Publication context template group identifiers.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_uuid = "uuid";
	public static final String PUB_CONTEXT_OBJ_FIELD_prevUuid = "prevUuid";

	/***
	 * dynamic column list.
	 */

	public static final String PUB_CONTEXT_OBJ_FIELD_dynControlAttrList = "dynControlAttrList";


	/***
	 * Publication context XML attribute group.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrProfileName = "xmlAttrProfileName";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrFmtAttrName = "xmlAttrFmtAttrName";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrColumnPosition = "xmlAttrColumnPosition";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrColumnType = "xmlAttrColumnType";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrColumnAlias = "xmlAttrColumnAlias";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrImageContextName = "xmlAttrImageContextName";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrImageContextPriority = "xmlAttrImageContextPriority";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrImageTypeName = "xmlAttrImageTypeName";
	public static final String PUB_CONTEXT_OBJ_FIELD_xmlAttrAttrTypeInd = "xmlAttrAttrTypeInd";

	/***
	 * Publication context XML attribute mapping table.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_codeSetNodeValue = "codeSetNodeValue";
	public static final String PUB_CONTEXT_OBJ_FIELD_defaultRootInd = "defaultRootInd";
	public static final String PUB_CONTEXT_OBJ_FIELD_styleMapName = "styleMapName";
	public static final String PUB_CONTEXT_OBJ_FIELD_extendedNodeValue = "extendedNodeValue";


	/***
	 * Publication context XML relation group.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_elementName = "elementName";
	public static final String PUB_CONTEXT_OBJ_FIELD_elementDisplayName = "elementDisplayName";
	public static final String PUB_CONTEXT_OBJ_FIELD_elementFormula = "elementFormula";
	public static final String PUB_CONTEXT_OBJ_FIELD_sqlFormula = "sqlFormula";
	public static final String PUB_CONTEXT_OBJ_FIELD_formulaInd = "formulaInd";
	public static final String PUB_CONTEXT_OBJ_FIELD_dataRequiredInd = "dataRequiredInd";

	/**
	 * seqNum and iconPriorityList follow the relation group without a section comment of their
	 * own.
	 */
	public static final String PUB_CONTEXT_OBJ_FIELD_seqNum = "seqNum";
	public static final String PUB_CONTEXT_OBJ_FIELD_iconPriorityList = "iconPriorityList";

	//=============================== fields ========================================
	
	private String name="";
	/**
	 * name, desc and groupId start as empty strings, so their getters return "" rather than null
	 * until a setter runs. A setter can still store null, because none of the setters check their
	 * argument.
	 */
	private String desc="";
	private String groupId = "";
	
	/**
	 * sourceFileName and every other field without an initializer starts as null.
	 */
	private String sourceFileName;

	/*
	 * Input File source type
	 */
	private String fileSourceType = "0";
	
	/*
	 * File Type
	 */
	private String fileType;

	/*
	 * field Delimiter
	 */
	private String fieldDelimiter;
	
	private String fieldDelimiterType;
	
	/*
	 * String Qualifier
	 */
	private String textQualifier;
	
	
	/*
	 * Header Row Number
	 */
	private Long headerRowNum;

	/*
	 * Start Line logic
	 */
	private String startLineType;
	
	/*
	 * Starting Line Number
	 */
	private Long startLineNum;
	
	/*
	 * Starting Line text
	 */
	private String startLineText;
	
	/*
	 * Stop Line logic
	 */
	private String stopLineType;
	
	/*
	 * Stopping line Number
	 */
	private Long stopLineNum;
	
	/*
	 * Stop Line text
	 */
	private String stopLineText;
	
	/**
	 * Starts as null, not as an empty map, so a reader must check for null before looking up
	 * entries. The getter hands out this same map object, so a caller's puts and removes change
	 * this DTO too.
	 */
	private HashMap<String, Object> fieldMappingMap = null;
	/**
	 * Defaults to an empty string, like name and desc.
	 */
	private String PubContextGroupType = "";
	
	/**
	 * reflectionToString walks the instance fields but skips static ones, so the key constants
	 * stay out of the output. Any fieldMappingMap entries are printed through the map's own
	 * toString, so the text grows with the map.
	 */
	@Override
	public String toString() {
        return ToStringBuilder.reflectionToString(this);
	}

    public HashMap<String, Object> getFieldMappingMap() {
		return fieldMappingMap;
	}

	public void setFieldMappingMap(HashMap<String, Object> fieldMappingMap) {
		this.fieldMappingMap = fieldMappingMap;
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

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getFieldDelimiterType() {
		return fieldDelimiterType;
	}

	public void setFieldDelimiterType(String fieldDelimiterType) {
		this.fieldDelimiterType = fieldDelimiterType;
	}

	public String getTextQualifier() {
		return textQualifier;
	}

	public void setTextQualifier(String textQualifier) {
		this.textQualifier = textQualifier;
	}

	/**
	 * The row and line numbers are Long rather than long, so null means not set. Unboxing a null
	 * result into a primitive throws NullPointerException.
	 */
	public Long getHeaderRowNum() {
		return headerRowNum;
	}

	public void setHeaderRowNum(Long headerRowNum) {
		this.headerRowNum = headerRowNum;
	}

	/**
	 * The start rule is split across startLineType, startLineNum and startLineText. This class
	 * does not check that the number or text the type calls for has been set.
	 */
	public String getStartLineType() {
		return startLineType;
	}

	public void setStartLineType(String startLineType) {
		this.startLineType = startLineType;
	}

	public Long getStartLineNum() {
		return startLineNum;
	}

	public void setStartLineNum(Long startLineNum) {
		this.startLineNum = startLineNum;
	}

	public String getStartLineText() {
		return startLineText;
	}

	public void setStartLineText(String startLineText) {
		this.startLineText = startLineText;
	}

	/**
	 * The stop rule uses the same three-part layout as the start rule, with the same lack of
	 * cross-checks.
	 */
	public String getStopLineType() {
		return stopLineType;
	}

	public void setStopLineType(String stopLineType) {
		this.stopLineType = stopLineType;
	}

	public Long getStopLineNum() {
		return stopLineNum;
	}

	public void setStopLineNum(Long stopLineNum) {
		this.stopLineNum = stopLineNum;
	}

	public String getStopLineText() {
		return stopLineText;
	}

	public void setStopLineText(String stopLineText) {
		this.stopLineText = stopLineText;
	}

	/**
	 * Returns "0" until set, since the field is initialized to that string.
	 */
	public String getFileSourceType() {
		return fileSourceType;
	}

	public void setFileSourceType(String fileSourceType) {
		this.fileSourceType = fileSourceType;
	}

	public String getPubContextGroupType() {
		return PubContextGroupType;
	}

	public void setPubContextGroupType(String pubContextGroupType) {
		PubContextGroupType = pubContextGroupType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	
}
