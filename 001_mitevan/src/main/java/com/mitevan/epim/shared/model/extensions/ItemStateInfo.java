/*
 * Plain value holder describing one item state column, read and written through getters and
 * setters with no validation.
 */
package com.mitevan.epim.shared.model.extensions;

/**
 * Name, data type and size of an item state column; a size of 0 means none is given.
 */
public class ItemStateInfo {
	private String name;
	private String type;
	/**
	 * An int defaults to 0, so a size that was never set reads as none given.
	 */
	private int size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
}
