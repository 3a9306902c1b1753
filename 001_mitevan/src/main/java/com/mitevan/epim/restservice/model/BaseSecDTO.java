/*
 * Adds three per-object access flags to BaseDTO, so subclasses inherit them with their accessors.
 * Each flag starts false until a setter runs.
 */
package com.mitevan.epim.restservice.model;

/**
 * Base of DTOs that carry the caller's access flags for the object.
 */
public class BaseSecDTO extends BaseDTO {

	/**
	 * An object whose flags were never set reports no read, edit or delete access, because
	 * primitive booleans default to false.
	 */
	private boolean canRead;
	private boolean canEdit;
	private boolean canDelete;

	public boolean isCanRead() {
		return canRead;
	}
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}
	public boolean isCanEdit() {
		return canEdit;
	}
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}
	public boolean isCanDelete() {
		return canDelete;
	}
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
}
