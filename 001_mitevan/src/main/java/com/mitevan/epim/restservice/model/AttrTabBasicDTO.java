/*
 * Data holder for an attribute tab's own fields: ID, name, description, order number, type code,
 * profile ID, seeded indicator and per-language name and description maps. AttrTabDTO extends it
 * with the tab's groups and lookup maps.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
* AttrTabBasicDTO Object
*
*/


public class AttrTabBasicDTO extends BaseDTO {
	/**
	 * Builds the string with Apache Commons Lang reflection over the object's fields, so new
	 * fields appear without edits here.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	private   Long attrTabId;
	private   String name;
	private   String description;
	private   Long  sequenceNum;
	private   String   tabTypeCode;
	private   Long  profileId;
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
	/**
	 * Declared after the accessors that use them; field order in a class body does not affect
	 * this.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;
	private Long seededInd;
	
	public Long getAttrTabId() {
		return attrTabId;
	}
	public void setAttrTabId(Long attrTabId) {
		this.attrTabId = attrTabId;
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
	public String getTabTypeCode() {
		return tabTypeCode;
	}
	public void setTabTypeCode(String tabTypeCode) {
		this.tabTypeCode = tabTypeCode;
	}
	public Long getProfileId() {
		return profileId;
	}
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}
	public Long getSeededInd() {
		return seededInd;
	}
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}
	
}
