/*
 * Carries one property row through the REST layer as a plain bean: an id, a propKey with its
 * propValue, and a type string. Each field is read and written only through its own getter and
 * setter.
 */
package com.mitevan.epim.restservice.model;

public class HomeWidgetPropertyDTO extends BaseDTO {

	private Long homeWidgetPropertyId;
	private String propKey;
	private String propValue;
	/**
	 * This is a free string, and nothing here checks it against propValue.
	 */
	private String type;

	public Long getHomeWidgetPropertyId() {
		return homeWidgetPropertyId;
	}
	public void setHomeWidgetPropertyId(Long homeWidgetPropertyId) {
		this.homeWidgetPropertyId = homeWidgetPropertyId;
	}
	public String getPropKey() {
		return propKey;
	}
	public void setPropKey(String propKey) {
		this.propKey = propKey;
	}
	public String getPropValue() {
		return propValue;
	}
	public void setPropValue(String propValue) {
		this.propValue = propValue;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
