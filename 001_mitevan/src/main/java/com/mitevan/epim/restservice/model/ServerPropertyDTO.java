/*
 * Carries one server property: an id, key, value, type string and description, all stored as
 * given.
 */
package com.mitevan.epim.restservice.model;

public class ServerPropertyDTO extends BaseDTO {

	private Long serverPropertyId;
	private String propertyKey;
	private String propertyValue;
	private String propertyType;
	private String description;

	/**
	 * The empty constructor serves deserializers and filling through setters; all fields start
	 * null.
	 */
	public ServerPropertyDTO() {}

	/**
	 * Sets all five fields at once, in declaration order. Four of the arguments are Strings, so
	 * the compiler cannot catch a swapped key, value, type or description.
	 */
	public ServerPropertyDTO(Long serverPropertyId, String propertyKey, String propertyValue, String propertyType, String description) {
		this.serverPropertyId = serverPropertyId;
		this.propertyKey = propertyKey;
		this.propertyValue = propertyValue;
		this.propertyType = propertyType;
		this.description = description;
	}

	public Long getServerPropertyId() {
		return serverPropertyId;
	}
	public void setServerPropertyId(Long serverPropertyId) {
		this.serverPropertyId = serverPropertyId;
	}
	public String getPropertyKey() {
		return propertyKey;
	}
	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}
	public String getPropertyValue() {
		return propertyValue;
	}
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
	public String getPropertyType() {
		return propertyType;
	}
	public void setPropertyType(String propertyType) {
		this.propertyType = propertyType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
