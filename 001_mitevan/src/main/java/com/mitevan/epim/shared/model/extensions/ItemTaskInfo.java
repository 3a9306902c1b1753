/*
 * Plain holder for one workflow task entry of an item, set and read through unchecked getters and
 * setters.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * A workflow task of an item: the task icon, the task name and the work item version id.
 */
public class ItemTaskInfo {
	private String icon;
	private String name;
	/**
	 * A Long rather than a long, so it stays null until set.
	 */
	private Long wivId;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getWivId() {
		return wivId;
	}

	public void setWivId(Long wivId) {
		this.wivId = wivId;
	}
}
