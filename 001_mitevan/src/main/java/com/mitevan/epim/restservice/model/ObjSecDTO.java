/*
 * Holds five independent permission flags for an object: read, view, edit, create and delete.
 */
package com.mitevan.epim.restservice.model;

public class ObjSecDTO {

	/**
	 * All five flags are primitives, so an unset flag reads false. Nothing ties them together; for
	 * example, canEdit may be true while canRead is false.
	 */
	private boolean canRead;
	private boolean canView;
	private boolean canEdit;
	private boolean canCreate;
	private boolean canDelete;

	public boolean isCanRead() {
		return canRead;
	}
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}
	public boolean isCanView() {
		return canView;
	}
	public void setCanView(boolean canView) {
		this.canView = canView;
	}
	public boolean isCanEdit() {
		return canEdit;
	}
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
	public boolean isCanCreate() {
		return canCreate;
	}
	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}
	public boolean isCanDelete() {
		return canDelete;
	}
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
}
