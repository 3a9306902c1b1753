/*
 * Holds one compared attribute: where it sits (tab, group), which attribute it is, and its old and
 * new values as strings. It does not extend BaseDTO.
 */
package com.mitevan.epim.restservice.model;

public class ItemDiffDTO {

	private String tab;
	private String group;
	/**
	 * The bean property name is attibute, taken from the accessor names, so JSON keys and callers
	 * must use that exact spelling.
	 */
	private String attibute;
	private String oldValue;
	private String newValue;

	public String getTab() {
		return tab;
	}
	public void setTab(String tab) {
		this.tab = tab;
	}
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	public String getAttibute() {
		return attibute;
	}
	public void setAttibute(String attibute) {
		this.attibute = attibute;
	}
	public String getOldValue() {
		return oldValue;
	}
	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}
	public String getNewValue() {
		return newValue;
	}
	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}
}
