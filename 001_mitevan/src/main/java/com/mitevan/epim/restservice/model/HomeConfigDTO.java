/*
 * Carries a home page layout for a group or a user: display name, width, a free text parameter, a
 * UI version and the widgets placed on it. ResourceSupport supplies the HATEOAS link list, and
 * every accessor is a plain get or set with no checks.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;

import org.springframework.hateoas.ResourceSupport;

public class HomeConfigDTO extends ResourceSupport {
	private Long homeConfigId;
	private Long groupId;
	private Long userId;
	private String displayName;
	private Long width;
	private String param1;
	private String uiVersion;
	
	/**
	 * Null until set; the setter keeps the caller's list itself, so widgets added to that list
	 * later also appear through this DTO.
	 */
	private List<HomeWidgetDTO> homeWidgets;
	
	public Long getHomeConfigId() {
		return homeConfigId;
	}
	public void setHomeConfigId(Long homeConfigId) {
		this.homeConfigId = homeConfigId;
	}
	
	public Long getWidth() {
		return width;
	}
	public void setWidth(Long width) {
		this.width = width;
	}
	public String getParam1() {
		return param1;
	}
	public void setParam1(String param1) {
		this.param1 = param1;
	}
	
	public String getUiVersion() {
		return uiVersion;
	}

	public void setUiVersion(String value) {
		this.uiVersion = value;
	}
	
	public List<HomeWidgetDTO> getHomeWidgets() {
		return homeWidgets;
	}
	public void setHomeWidgets(List<HomeWidgetDTO> homeWidgets) {
		this.homeWidgets = homeWidgets;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public Long getGroupId() {
		return groupId;
	}
	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}

	
}
