/*
 * Pairs a string key with a display label.
 */
package com.mitevan.epim.restservice.model;

public class KeyValueDTO extends BaseDTO {

	private String key;
	private String label;

	/**
	 * The no-arg constructor lets a deserializer or caller create an empty instance and fill it
	 * through the setters; both fields start null.
	 */
	public KeyValueDTO() {}

	public KeyValueDTO(String key, String label) {
		this.key = key;
		this.label = label;
	}

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
