/*
 * Carries one link relationship definition: its ids, name and description, paging and display
 * settings, type codes, and the child repository, operations, join conditions, display attributes,
 * properties and rules that belong to it. It extends BaseDTO and overrides the multi-language name
 * and description map accessors with fields kept in this class. Some lists are created empty at
 * construction and the rest start null, so callers must know which is which before adding to them.
 * Getters hand out the stored objects themselves and setters keep the caller's reference, so
 * changes through either are shared with every holder of this object.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LinkRelationshipDTO extends BaseDTO {

	private Long linkRelationshipId;
	private String name;
	private String description;
	private Long maxLinkCount;
	private Long repositoryId;
	private Long codeSetId;
	private Long attrGroupId;
	private Long attributeId;
	private Long rowsPerPage;
	private Long windowDisplayHeight;
	private String linkTypeCode;
	private String subTypeCode;
	private Long editorDisplayParentInd;
	private Long editorDisplayChildInd;
	private String uuid;
	private Long sortOrder;
	private Long finalLinkRelId;
	private Long userPreferenceId;
	private String jsonProperties;
		
	/**
	 * Not created by the constructor, so it is null until setGeneralDisplayList is called; callers
	 * must check before adding to it.
	 */
	private List<String> generalDisplayList;
	
	private LinkChildRepositoryDTO linkChildRepo;
	
	private List<LinkOperationDTO> linkOperationList;
	private List<LinkJoinConditionDTO> linkJoinConditionList;
	
	/**
	 * Three separate lists of the same element type, one plain and one each for nested child and
	 * nested parent links; nothing here keeps them in step or stops one entry appearing in more
	 * than one list.
	 */
	private List<LinkDisplayAttrDTO> displayAttrList;
	private List<LinkDisplayAttrDTO> displayAttrListForNestedChildLink;
	private List<LinkDisplayAttrDTO> displayAttrListForNestedParentLink;
	
	private List<PropertyDTO> propertyList;
	private List<RuleDTO> propertyRuleList;
	
	// multi-language support for name and description
	private HashMap nameMlang;
	/**
	 * Raw HashMap, so key and value types are not checked when compiling; the parameter type must
	 * stay as it is for setNameMlang and setDescMlang to keep overriding BaseDTO.
	 */
	private HashMap descMlang;
	
	/**
	 * Prints every field by reflection through commons-lang, including the nested lists and
	 * linkChildRepo; LinkJoinConditionDTO, LinkDisplayAttrDTO and LinkChildRepositoryDTO do not
	 * override toString, so they show only as class name and hash, while LinkOperationDTO entries
	 * print their own fields.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	/**
	 * @return the nameMlang
	 */
	@Override
	public HashMap getNameMlang() {
		// Reads only the field declared in this class, which is null until setNameMlang is called.
		return nameMlang;
	}
	/**
	 * @param nameMlang the nameMlang to set
	 */
	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}
	/**
	 * @return the descMlang
	 */
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}
	/**
	 * @param descMlang the descMlang to set
	 */
	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
	
	/**
	 * Creates five of the eight lists; generalDisplayList, propertyList and propertyRuleList,
	 * along with linkChildRepo and both maps, are left null.
	 */
	public LinkRelationshipDTO() {
		this.linkOperationList = new ArrayList<LinkOperationDTO>();
		this.linkJoinConditionList = new ArrayList<LinkJoinConditionDTO>();
		this.displayAttrList = new ArrayList<LinkDisplayAttrDTO>();		
		this.displayAttrListForNestedChildLink = new ArrayList<LinkDisplayAttrDTO>();		
		this.displayAttrListForNestedParentLink = new ArrayList<LinkDisplayAttrDTO>();		
	}
	
	/**
	 * @return the propertyRuleList
	 */
	public List<RuleDTO> getPropertyRuleList() {
		return propertyRuleList;
	}

	/**
	 * @param propertyRuleList the propertyRuleList to set
	 */
	public void setPropertyRuleList(List<RuleDTO> propertyRuleList) {
		this.propertyRuleList = propertyRuleList;
	}
	public Long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Long sortOrder) {
		this.sortOrder = sortOrder;
	}
	public List<LinkOperationDTO> getLinkOperationList() {
		return linkOperationList;
	}

	/**
	 * Accepts null, which replaces the list made by the constructor, so getLinkOperationList can
	 * then return null.
	 */
	public void setLinkOperationList(List<LinkOperationDTO> linkOperationList) {
		this.linkOperationList = linkOperationList;
	}

	public List<LinkJoinConditionDTO> getLinkJoinConditionList() {
		return linkJoinConditionList;
	}

	public void setLinkJoinConditionList(List<LinkJoinConditionDTO> linkJoinConditionList) {
		this.linkJoinConditionList = linkJoinConditionList;
	}

	/**
	 * Null until set; the child repository carries its own ArrayList-typed operation and display
	 * lists, separate from the List-typed ones on this object.
	 */
	public LinkChildRepositoryDTO getLinkChildRepo() {
		return linkChildRepo;
	}

	public void setLinkChildRepo(LinkChildRepositoryDTO linkChildRepo) {
		this.linkChildRepo = linkChildRepo;
	}

	public List<LinkDisplayAttrDTO> getDisplayAttrList() {
		return displayAttrList;
	}

	public void setDisplayAttrList(List<LinkDisplayAttrDTO> displayAttrList) {
		this.displayAttrList = displayAttrList;
	}
	/**
	 * @return the displayAttrListForNestedChildLink
	 */
	public List<LinkDisplayAttrDTO> getDisplayAttrListForNestedChildLink() {
		return displayAttrListForNestedChildLink;
	}

	/**
	 * @param displayAttrListForNestedChildLink the displayAttrListForNestedChildLink to set
	 */
	public void setDisplayAttrListForNestedChildLink(
			List<LinkDisplayAttrDTO> displayAttrListForNestedChildLink) {
		this.displayAttrListForNestedChildLink = displayAttrListForNestedChildLink;
	}

	/**
	 * @return the displayAttrListForNestedParentLink
	 */
	public List<LinkDisplayAttrDTO> getDisplayAttrListForNestedParentLink() {
		return displayAttrListForNestedParentLink;
	}

	/**
	 * @param displayAttrListForNestedParentLink the displayAttrListForNestedParentLink to set
	 */
	public void setDisplayAttrListForNestedParentLink(
			List<LinkDisplayAttrDTO> displayAttrListForNestedParentLink) {
		this.displayAttrListForNestedParentLink = displayAttrListForNestedParentLink;
	}

	public Long getLinkRelationshipId() {
		return linkRelationshipId;
	}

	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}

	public Long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public Long getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}

	public Long getAttrGroupId() {
		return attrGroupId;
	}

	public void setAttrGroupId(Long attrGroupId) {
		this.attrGroupId = attrGroupId;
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

	public String getLinkTypeCode() {
		return linkTypeCode;
	}

	public void setLinkTypeCode(String linkTypeCode) {
		this.linkTypeCode = linkTypeCode;
	}

	public String getSubTypeCode() {
		return subTypeCode;
	}

	public void setSubTypeCode(String subTypeCode) {
		this.subTypeCode = subTypeCode;
	}

	public Long getEditorDisplayParentInd() {
		return editorDisplayParentInd;
	}

	public void setEditorDisplayParentInd(Long editorDisplayParentInd) {
		this.editorDisplayParentInd = editorDisplayParentInd;
	}

	public Long getEditorDisplayChildInd() {
		return editorDisplayChildInd;
	}

	public void setEditorDisplayChildInd(Long editorDisplayChildInd) {
		this.editorDisplayChildInd = editorDisplayChildInd;
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Stored as given; nothing in this class generates or checks it.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Long getFinalLinkRelId() {
		return finalLinkRelId;
	}

	public void setFinalLinkRelId(Long finalLinkRelId) {
		this.finalLinkRelId = finalLinkRelId;
	}

	public Long getRowsPerPage() {
		return rowsPerPage;
	}

	public void setRowsPerPage(Long rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}

	public Long getWindowDisplayHeight() {
		return windowDisplayHeight;
	}

	public void setWindowDisplayHeight(Long windowDisplayHeight) {
		this.windowDisplayHeight = windowDisplayHeight;
	}

	public List<String> getGeneralDisplayList() {
		return generalDisplayList;
	}

	public void setGeneralDisplayList(List<String> generalDisplayList) {
		this.generalDisplayList = generalDisplayList;
	}

	/**
	 * @return the codeSetId
	 */
	public Long getCodeSetId() {
		return codeSetId;
	}

	/**
	 * @param codeSetId the codeSetId to set
	 */
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}

	/**
	 * @return the propertyList
	 */
	public List<PropertyDTO> getPropertyList() {
		return propertyList;
	}

	/**
	 * @param propertyList the propertyList to set
	 */
	public void setPropertyList(List<PropertyDTO> propertyList) {
		this.propertyList = propertyList;
	}

	/**
	 * @return the userPreferenceId
	 */
	public Long getUserPreferenceId() {
		return userPreferenceId;
	}

	/**
	 * @param userPreferenceId the userPreferenceId to set
	 */
	public void setUserPreferenceId(Long userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
	}

	/**
	 * @return the maxLinkCount
	 */
	public Long getMaxLinkCount() {
		// Nothing in this class checks this count against any list; it is only stored.
		return maxLinkCount;
	}

	/**
	 * @param maxLinkCount the maxLinkCount to set
	 */
	public void setMaxLinkCount(Long maxLinkCount) {
		this.maxLinkCount = maxLinkCount;
	}

	/**
	 * @return the jsonProperties
	 */
	public String getJsonProperties() {
		// Kept as an unparsed string; this class never reads or checks its content.
		return jsonProperties;
	}

	/**
	 * @param jsonProperties the jsonProperties to set
	 */
	public void setJsonProperties(String jsonProperties) {
		this.jsonProperties = jsonProperties;
	}

}
