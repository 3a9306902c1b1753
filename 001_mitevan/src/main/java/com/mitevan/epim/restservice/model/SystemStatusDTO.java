/*
 * Reports a name, a status and a message as plain strings; no fixed set of status values is
 * enforced here.
 */
package com.mitevan.epim.restservice.model;

public class SystemStatusDTO {

	private String name;
	private String status;
	private String message;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
