/*
 * Carries one editable flag, false until set, through a getter and setter.
 */
package com.mitevan.epim.restservice.model;

public class AttrInfoDTO {

	private boolean editable;

	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
