/*
 * Attaches a string propertyValue to an object named by the pair objectType and objectId, under
 * its own propertyValueId.
 */
package com.mitevan.epim.restservice.model;

public class PropertyValueDTO extends BaseDTO {

	private Long propertyValueId;
	/**
	 * The target object is identified only by these two fields together. The type string is free
	 * text and is not validated here.
	 */
	private String objectType;
	private Long objectId;
	private String propertyValue;

	public Long getPropertyValueId() {
		return propertyValueId;
	}
	public void setPropertyValueId(Long propertyValueId) {
		this.propertyValueId = propertyValueId;
	}
	public String getObjectType() {
		return objectType;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public Long getObjectId() {
		return objectId;
	}
	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}
	public String getPropertyValue() {
		return propertyValue;
	}
	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
