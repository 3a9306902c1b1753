/*
 * Describes one property: an id, name, dataType, size, precision, scale, a string value, a
 * sequence number and a codeSetId. The value is always kept as a String whatever dataType says, so
 * callers must convert it themselves.
 */
package com.mitevan.epim.restservice.model;

public class PropertyDTO extends BaseDTO {

	private Long propertyId;
	private String name;
	private String dataType;
	/**
	 * size, precision and scale are boxed Longs stored as given. Nothing checks them against each
	 * other or against value, and any of them may be null.
	 */
	private Long size;
	private Long precision;
	private Long scale;
	private String value;
	private Long sequence;
	private Long codeSetId;

	public Long getPropertyId() {
		return propertyId;
	}
	public void setPropertyId(Long propertyId) {
		this.propertyId = propertyId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public Long getSize() {
		return size;
	}
	public void setSize(Long size) {
		this.size = size;
	}
	public Long getPrecision() {
		return precision;
	}
	public void setPrecision(Long precision) {
		this.precision = precision;
	}
	public Long getScale() {
		return scale;
	}
	public void setScale(Long scale) {
		this.scale = scale;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public Long getSequence() {
		return sequence;
	}
	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}
	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
}
