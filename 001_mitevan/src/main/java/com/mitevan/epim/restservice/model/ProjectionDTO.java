/*
 * Carries a single attributeName string and nothing else.
 */
package com.mitevan.epim.restservice.model;

public class ProjectionDTO {

	private String attributeName;

	public String getAttributeName() {
		return attributeName;
	}
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
}
