/*
 * Tags a single value with a type name: the String constructor marks it VARCHAR and the Long
 * constructor marks it INTEGER, leaving the other value field at its initializer. The setters
 * change fields independently, so setting a value does not update the type.
 */
package com.mitevan.epim.shared.model.extensions;

public class CustomValueObject {
	private String dataType = "";
	private String value = "";
	private Long longValue = null;

	public CustomValueObject(String inValue) {
		this.dataType = "VARCHAR";
		this.value = inValue;
	}
	
	public CustomValueObject(Long inValue) {
		this.dataType = "INTEGER";
		this.longValue = inValue;
	}
	
	public void setDataType(String inDataType) {
		this.dataType = inDataType;
	}

	public String getDataType() {
		return this.dataType;
	}
	
	public void setValue(String inValue) {
		this.value = inValue;
	}

	public String getValue() {
		return this.value;
	}
	
	public void setLongValue(Long inValue) {
		this.longValue = inValue;
	}

	public Long getLongValue() {
		return this.longValue;
	}
	
}
