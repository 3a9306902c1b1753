/*
 * Links a language to a group for the HATEOAS layer; ResourceSupport adds the link list, and
 * property names follow the getters as spelled, such as groupLangaugeId.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class GroupLanguageDTO extends ResourceSupport {

	private Long groupLangaugeId;
	private String langaugeId;
	/**
	 * A String here, unlike the Long group ids in GroupDTO.
	 */
	private String groupId;

	
	public Long getGroupLangaugeId() {
		return groupLangaugeId;
	}
	public void setGroupLangaugeId(Long groupLangaugeId) {
		this.groupLangaugeId = groupLangaugeId;
	}
	public String getLangaugeId() {
		return langaugeId;
	}
	public void setLangaugeId(String langaugeId) {
		this.langaugeId = langaugeId;
	}
	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
}
