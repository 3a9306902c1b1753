/*
 * Pairs a property name with its string value. Both fields start null and are set and read without
 * any checks.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * A property name with its value, as held by a code set detail.
 */
public class PropertyValueObject {
	private String propertyName;
	private String propertyValue;

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
