/*
 * Describes one task entry with display strings (icon, name, desc, comment, role, status,
 * flowName) and a numeric wivId. Every field is stored exactly as given, and the class adds no
 * logic beyond BaseDTO.
 */
package com.mitevan.epim.restservice.model;

public class ItemTaskDTO extends BaseDTO {

	private String icon;
	private String name;
	/**
	 * This is the only numeric field, and it is a boxed Long, so it stays null until set instead
	 * of defaulting to 0.
	 */
	private Long wivId;
	private String comment;
	private String desc;
	private String role;
	private String status;
	private String flowName;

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
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFlowName() {
		return flowName;
	}
	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}
}
