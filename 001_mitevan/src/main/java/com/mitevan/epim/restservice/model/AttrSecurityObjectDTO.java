/*
 * Carries three access flags for an object, read, write and owner write, as a mutable bean. Each
 * flag starts false, and callers can fill it through setters or all at once through the
 * constructor.
 */
package com.mitevan.epim.restservice.model;

public class AttrSecurityObjectDTO {

	private boolean canRead;
	private boolean canWrite;
	private boolean canOwnerWrite;

	/**
	 * The no-argument constructor leaves all three flags false. The other constructor takes them
	 * in read, write, owner-write order.
	 */
	public AttrSecurityObjectDTO() {}

	public AttrSecurityObjectDTO(boolean canRead, boolean canWrite, boolean canOwnerWrite) {
		this.canRead = canRead;
		this.canWrite = canWrite;
		this.canOwnerWrite = canOwnerWrite;
	}

	public boolean isCanRead() {
		return canRead;
	}
	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}
	public boolean isCanWrite() {
		return canWrite;
	}
	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}
	public boolean isCanOwnerWrite() {
		return canOwnerWrite;
	}
	public void setCanOwnerWrite(boolean canOwnerWrite) {
		this.canOwnerWrite = canOwnerWrite;
	}
}
