/*
 * Data holder for an attribute group's own fields, without its attributes: group and tab IDs,
 * name, description, order number, type code, seeded and collapsed indicators, profile ID, uuid
 * and per-language name and description maps. AttrGroupDTO extends it with an attribute list.
 * Every accessor stores or returns values as given, with no checks.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

/**
* AttrGroupBasicDTO Object
*
*/
public class AttrGroupBasicDTO extends BaseDTO {
	

	private Long   attrGroupId;
	private Long attrTabId;
	private String name;
	private String description;
	/**
	 * Boxed Long, so an unset value stays null rather than 0.
	 */
	private Long   sequenceNum;
	private String groupTypeCode;
	private Long seededInd;
	/**
	 * Indicators here are Long, not boolean, so they hold null when unset and whatever number the
	 * caller supplies.
	 */
	private Long  collapsedInd;
	private Long  profileId;
	private String uuid;
	
	public Long getAttrGroupId() {
		return attrGroupId;
	}
	public void setAttrGroupId(Long attrGroupId) {
		this.attrGroupId = attrGroupId;
	}
	/**
	 * Raw HashMap fields, so key and value types are not checked; the overriding accessors below
	 * hand out these same instances, not copies.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;
	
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
	public Long getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public String getGroupTypeCode() {
		return groupTypeCode;
	}
	public void setGroupTypeCode(String groupTypeCode) {
		this.groupTypeCode = groupTypeCode;
	}
	public Long getSeededInd() {
		return seededInd;
	}
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}
	public Long getCollapsedInd() {
		return collapsedInd;
	}
	public void setCollapsedInd(Long collapsedInd) {
		this.collapsedInd = collapsedInd;
	}
	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public Long getAttrTabId() {
		return attrTabId;
	}
	public void setAttrTabId(Long attrTabId) {
		this.attrTabId = attrTabId;
	}
	
}
