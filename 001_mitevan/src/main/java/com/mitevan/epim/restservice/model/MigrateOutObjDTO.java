/*
 * Identifies one object by id, with a groupInd flag that defaults to false; no label travels with
 * it.
 */
package com.mitevan.epim.restservice.model;

public class MigrateOutObjDTO {

	private Long id;
	private boolean groupInd;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public boolean isGroupInd() {
		return groupInd;
	}
	public void setGroupInd(boolean groupInd) {
		this.groupInd = groupInd;
	}
}
