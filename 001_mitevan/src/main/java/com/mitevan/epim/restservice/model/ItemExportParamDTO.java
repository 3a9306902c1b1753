/*
 * Bundles the parameters of an item export into one mutable bean that a caller fills through
 * setters before handing it on. It names what to export (item ids, search configurations, saved
 * sets, a filter map, taxonomy and hierarchy settings), how to write it (file name, format code,
 * encoding, languages), and a set of boolean switches. Every accessor only reads or writes its
 * field. Defaults come from the initializers, so an unset flag is false except
 * exportLinkedItemInd, which starts true.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemExportParamDTO {

	private Long pubContextId;
	private Long enablePubId;
	private Long userPreferenceId;
	private Long repositoryId;
	private String publishName;
	private String exportFileName;
	private Long exportFileFormatCode;
	private String outputEncoding;
	/**
	 * No list or map in this class has an initializer, so each getter returns null until its
	 * setter runs. Callers must handle null as well as empty.
	 */
	private List<String> languageList;
	/**
	 * Primitive boolean flags cannot be null, so a flag that is never set keeps its initializer
	 * value, which is false for each of these.
	 */
	private boolean exportProdDataInd = false;
	private boolean prodSavedSetInd = false;
	private boolean outputNullValueInd = false;
	private boolean createImagePackageInd = false;
	private boolean createTableInd = false;
	private boolean defaultJobInd = false;
	private boolean inputFromTable = false;
	/**
	 * This field, ImageTypeList, ImageContextList, IncludeExtendedAttrInd and LinkRelationshipId
	 * start with a capital letter, but their accessors use the usual names. Bean property names
	 * such as includeImageAttrsInd therefore come from the getters and setters, not from the field
	 * names.
	 */
	private boolean IncludeImageAttrsInd = false;
	private ArrayList<String> ImageTypeList;
	private ArrayList<String> ImageContextList;
	private Long printHierarchyId;
	private Long printHierarchyAttributeId;
	/**
	 * itemIdList, searchConfigIdList and savedSetIdList are independent. Nothing here requires
	 * that only one be set or that any be non-empty.
	 */
	private ArrayList<Long> itemIdList;
	private ArrayList<Long> searchConfigIdList;
	private ArrayList<Long> savedSetIdList;
	/**
	 * Kept as a String, so no date parsing happens in this class; whatever reads it decides the
	 * expected format.
	 */
	private String asOfDatetime;
	private String pubPlanName;
	private Long transmissionId;
	/**
	 * Explicitly null, and each Long key maps to a list of String values. getFilterHash hands back
	 * this same map, not a copy.
	 */
	private HashMap<Long, List<String>>  filterHash = null;
	private Long codeSetId;
	private String nodeValue;
	/**
	 * Primitive int, so an unset search code reads as 0 rather than null.
	 */
	private int nodeSearchCode;
	private Long hierCatalogInd;
	private boolean quickInd = false;
	private boolean attachmentInd = false;
	/**
	 * The one flag that defaults to true, so a caller that wants it false must call
	 * setExportLinkedItemInd(false) explicitly.
	 */
	private boolean exportLinkedItemInd = true;
	private boolean IncludeExtendedAttrInd = false;
	private boolean separateFilesForDynAttrInd = false;
	private String extTaxonomyNodeVal;
	private Long LinkRelationshipId;
	/**
	 * A String flag rather than a boolean, starting at "0". No conversion or check is done here,
	 * so any string passed to setXlsxWithFormatInd is kept as given.
	 */
	private String xlsxWithFormatInd = "0";
	private List<Long> namedEventIdList;


	@Override
	public String toString() {
		// Prints all fields by reflection through Commons Lang, with each list and map printed
		// through its own toString, so a large itemIdList makes a long line.
		return ToStringBuilder.reflectionToString(this);
	}

	public List<Long> getNamedEventIdList() {
		return namedEventIdList;
	}

	public void setNamedEventIdList(List<Long> namedEventIdList) {
		this.namedEventIdList = namedEventIdList;
	}

	public HashMap<Long, List<String>> getFilterHash() {
		return filterHash;
	}

	public void setFilterHash(HashMap<Long, List<String>> filterHash) {
		this.filterHash = filterHash;
	}

	public int getNodeSearchCode() {
		return nodeSearchCode;
	}

	public void setNodeSearchCode(int nodeSearchCode) {
		this.nodeSearchCode = nodeSearchCode;
	}

	public Long getCodeSetId() {
		return codeSetId;
	}

	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}

	public String getNodeValue() {
		return nodeValue;
	}

	public void setNodeValue(String nodeValue) {
		this.nodeValue = nodeValue;
	}

	public Long getHierCatalogInd() {
		return hierCatalogInd;
	}

	public void setHierCatalogInd(Long hierCatalogInd) {
		this.hierCatalogInd = hierCatalogInd;
	}

	public Long getEnablePubId() {
		return enablePubId;
	}

	public void setEnablePubId(Long enablePubId) {
		this.enablePubId = enablePubId;
	}

	public boolean isInputFromTable() {
		return inputFromTable;
	}

	public void setInputFromTable(boolean inputFromTable) {
		this.inputFromTable = inputFromTable;
	}



	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}


	public boolean isAttachmentInd() {
		return attachmentInd;
	}

	public void setAttachmentInd(boolean attachmentInd) {
		this.attachmentInd = attachmentInd;
	}

	public Long getUserPreferenceId() {
		return userPreferenceId;
	}

	public void setUserPreferenceId(Long userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
	}




	public Long getPubContextId() {
		return pubContextId;
	}

	public void setPubContextId(Long pubContextId) {
		this.pubContextId = pubContextId;
	}

	public String getPublishName() {
		return publishName;
	}

	public void setPublishName(String publishName) {
		this.publishName = publishName;
	}

	public String getExportFileName() {
		return exportFileName;
	}

	public void setExportFileName(String exportFileName) {
		this.exportFileName = exportFileName;
	}

	public String getOutputEncoding() {
		return outputEncoding;
	}

	public void setOutputEncoding(String outputEncoding) {
		this.outputEncoding = outputEncoding;
	}

	public List<String> getLanguageList() {
		return languageList;
	}

	public void setLanguageList(List<String> languageList) {
		this.languageList = languageList;
	}

	public boolean isExportProdDataInd() {
		return exportProdDataInd;
	}

	public void setExportProdDataInd(boolean exportProdDataInd) {
		this.exportProdDataInd = exportProdDataInd;
	}



	public boolean isProdSavedSetInd() {
		return prodSavedSetInd;
	}

	public void setProdSavedSetInd(boolean prodSavedSetInd) {
		this.prodSavedSetInd = prodSavedSetInd;
	}

	public boolean isOutputNullValueInd() {
		return outputNullValueInd;
	}

	public void setOutputNullValueInd(boolean outputNullValueInd) {
		this.outputNullValueInd = outputNullValueInd;
	}

	public boolean isCreateImagePackageInd() {
		return createImagePackageInd;
	}

	public void setCreateImagePackageInd(boolean createImagePackageInd) {
		this.createImagePackageInd = createImagePackageInd;
	}

	public boolean isCreateTableInd() {
		return createTableInd;
	}

	public void setCreateTableInd(boolean createTableInd) {
		this.createTableInd = createTableInd;
	}

	public boolean isDefaultJobInd() {
		return defaultJobInd;
	}

	public void setDefaultJobInd(boolean defaultJobInd) {
		this.defaultJobInd = defaultJobInd;
	}

	public boolean isIncludeImageAttrsInd() {
		return IncludeImageAttrsInd;
	}

	/**
	 * Assigns the capitalized field directly; the parameter name differs in case, so no this
	 * qualifier is needed.
	 */
	public void setIncludeImageAttrsInd(boolean includeImageAttrsInd) {
		IncludeImageAttrsInd = includeImageAttrsInd;
	}

	public Long getPrintHierarchyId() {
		return printHierarchyId;
	}

	public void setPrintHierarchyId(Long printHierarchyId) {
		this.printHierarchyId = printHierarchyId;
	}

	public Long getPrintHierarchyAttributeId() {
		return printHierarchyAttributeId;
	}

	public void setPrintHierarchyAttributeId(Long printHierarchyAttributeId) {
		this.printHierarchyAttributeId = printHierarchyAttributeId;
	}



	public String getAsOfDatetime() {
		return asOfDatetime;
	}

	public void setAsOfDatetime(String asOfDatetime) {
		this.asOfDatetime = asOfDatetime;
	}

	public String getPubPlanName() {
		return pubPlanName;
	}

	public void setPubPlanName(String pubPlanName) {
		this.pubPlanName = pubPlanName;
	}

	public Long getTransmissionId() {
		return transmissionId;
	}

	public void setTransmissionId(Long transmissionId) {
		this.transmissionId = transmissionId;
	}

	public Long getExportFileFormatCode() {
		return exportFileFormatCode;
	}

	public void setExportFileFormatCode(Long exportFileFormatCode) {
		this.exportFileFormatCode = exportFileFormatCode;
	}

	public boolean isExportLinkedItemInd() {
		return exportLinkedItemInd;
	}

	public void setExportLinkedItemInd(boolean exportLinkedItemInd) {
		this.exportLinkedItemInd = exportLinkedItemInd;
	}

	public boolean isIncludeExtendedAttrInd() {
		return IncludeExtendedAttrInd;
	}

	public void setIncludeExtendedAttrInd(boolean includeExtendedAttrInd) {
		IncludeExtendedAttrInd = includeExtendedAttrInd;
	}

	public Long getLinkRelationshipId() {
		return LinkRelationshipId;
	}

	/**
	 * Assigns the capitalized LinkRelationshipId field, which the getter above reads, so the
	 * property linkRelationshipId maps to it.
	 */
	public void setLinkRelationshipId(Long linkRelationshipId) {
		LinkRelationshipId = linkRelationshipId;
	}

	public String getExtTaxonomyNodeVal() {
		return extTaxonomyNodeVal;
	}

	public void setExtTaxonomyNodeVal(String extTaxonomyNodeVal) {
		this.extTaxonomyNodeVal = extTaxonomyNodeVal;
	}

	public boolean isSeparateFilesForDynAttrInd() {
		return separateFilesForDynAttrInd;
	}

	public void setSeparateFilesForDynAttrInd(boolean separateFilesForDynAttrInd) {
		this.separateFilesForDynAttrInd = separateFilesForDynAttrInd;
	}

	public boolean isQuickInd() {
		return quickInd;
	}

	public void setQuickInd(boolean quickInd) {
		this.quickInd = quickInd;
	}

	public ArrayList<String> getImageTypeList() {
		return ImageTypeList;
	}

	public void setImageTypeList(ArrayList<String> imageTypeList) {
		ImageTypeList = imageTypeList;
	}

	public ArrayList<String> getImageContextList() {
		return ImageContextList;
	}

	public void setImageContextList(ArrayList<String> imageContextList) {
		ImageContextList = imageContextList;
	}

	/**
	 * Returns the held list itself, so adding ids to it changes this parameter set.
	 */
	public ArrayList<Long> getItemIdList() {
		return itemIdList;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setItemIdList(ArrayList<Long> itemIdList) {
		this.itemIdList = itemIdList;
	}

	public ArrayList<Long> getSearchConfigIdList() {
		return searchConfigIdList;
	}

	public void setSearchConfigIdList(ArrayList<Long> searchConfigIdList) {
		this.searchConfigIdList = searchConfigIdList;
	}

	public ArrayList<Long> getSavedSetIdList() {
		return savedSetIdList;
	}

	public void setSavedSetIdList(ArrayList<Long> savedSetIdList) {
		this.savedSetIdList = savedSetIdList;
	}

	/**
	 * Returns "0" on a fresh instance, not null, because the field is initialized.
	 */
	public String getXlsxWithFormatInd() {
		return xlsxWithFormatInd;
	}

	public void setXlsxWithFormatInd(String xlsxWithFormatInd) {
		this.xlsxWithFormatInd = xlsxWithFormatInd;
	}

}
