/*
 * Carries an id and a label with two flags, groupInd and existInd. It has the same fields as
 * MigrateOutLabelDTO plus existInd, and it does not extend BaseDTO.
 */
package com.mitevan.epim.restservice.model;

public class MigrateInLabelDTO {

	private Long id;
	private String label;
	/**
	 * Both flags are primitives and read false when not set.
	 */
	private boolean groupInd;
	private boolean existInd;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public boolean isGroupInd() {
		return groupInd;
	}
	public void setGroupInd(boolean groupInd) {
		this.groupInd = groupInd;
	}
	public boolean isExistInd() {
		return existInd;
	}
	public void setExistInd(boolean existInd) {
		this.existInd = existInd;
	}
}
