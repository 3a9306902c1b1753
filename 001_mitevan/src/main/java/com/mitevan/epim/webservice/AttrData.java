/*
 * Holds one attribute of an item as a name and value, read and written by the JiBX binding.
 */
package com.mitevan.epim.webservice;

/**
 *
 * AttrData Class maps to the XML element attr of the item list binding:
 * one attribute of an item (or of a linked item) as a name and its value.
 *
 */
public class AttrData
{
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

// Begin JiBX generated code
	public void JiBX_access_store_name_1_0(String p) { name = p; }
	/**
	 * Accessors the JiBX binding uses to store and load the fields directly, without the setters
	 * and getters.
	 */
	public void JiBX_access_store_value_1_0(String p) { value = p; }
	public String JiBX_access_load_name_1_0() { return name; }
	public String JiBX_access_load_value_1_0() { return value; }
// End JiBX generated code
}
