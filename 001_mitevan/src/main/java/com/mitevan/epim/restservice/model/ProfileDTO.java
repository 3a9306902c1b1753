/*
 * Extends the basic profile with its attribute list, property list and a rule list for each, all
 * held through plain getters and setters.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ProfileDTO extends ProfileBasicDTO {

	/**
	 * Only this list starts as an empty ArrayList; the other three start null, so callers must
	 * null-check them, and setAttrList(null) drops the empty default too.
	 */
	private List<AttributeDTO> attrList = new ArrayList<AttributeDTO>();
	private List<RuleDTO> attrRuleList;
	private List<PropertyDTO> propertyList;
	private List<RuleDTO> propertyRuleList;

	@Override
	public String toString() {
		// Reflection output also covers every field inherited from ProfileBasicDTO and BaseDTO.
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * @return the propertyList
	 */
	public List<PropertyDTO> getPropertyList() {
		return propertyList;
	}

	/**
	 * @param propertyList
	 *            the propertyList to set
	 */
	public void setPropertyList(List<PropertyDTO> propertyList) {
		this.propertyList = propertyList;
	}

	/**
	 * @return the propertyRuleList
	 */
	public List<RuleDTO> getPropertyRuleList() {
		return propertyRuleList;
	}

	/**
	 * @param propertyRuleList
	 *            the propertyRuleList to set
	 */
	public void setPropertyRuleList(List<RuleDTO> propertyRuleList) {
		this.propertyRuleList = propertyRuleList;
	}

	public List<AttributeDTO> getAttrList() {
		return attrList;
	}

	public void setAttrList(List<AttributeDTO> attrList) {
		this.attrList = attrList;
	}

	public List<RuleDTO> getAttrRuleList() {
		return attrRuleList;
	}

	public void setAttrRuleList(List<RuleDTO> attrRuleList) {
		this.attrRuleList = attrRuleList;
	}
}
