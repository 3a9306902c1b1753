/*
 * Holds the values for updating a code set type: two ids, a name and a label. It is a plain bean
 * that extends no base class.
 */
package com.mitevan.epim.restservice.model;

public class CodeSetTypeUpdateDTO {

	/**
	 * Both ids are boxed Long, so an id the caller leaves out stays null rather than becoming
	 * zero.
	 */
	private Long codeSetId;
	private Long codeSetTypeId;
	private String name;
	private String label;

	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
	public Long getCodeSetTypeId() {
		return codeSetTypeId;
	}
	public void setCodeSetTypeId(Long codeSetTypeId) {
		this.codeSetTypeId = codeSetTypeId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
