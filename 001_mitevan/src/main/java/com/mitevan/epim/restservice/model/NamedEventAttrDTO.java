/*
 * Holds one attribute change within a named event: its own row id, the attribute id, the pending
 * value and the value to revert to (each also in an all-languages form), a calculation string and
 * a type code. It is a plain bean with no logic and no defaults, so every field is null until its
 * setter runs.
 */
package com.mitevan.epim.restservice.model;

public class NamedEventAttrDTO {

	private Long nameEventAttrId;
	private Long attributeId;
	private String revertValue;
	private String pendingValue;
	/**
	 * The field and its accessors share the spelling calculaton, so bean-based JSON mapping binds
	 * the property under exactly that name.
	 */
	private String calculaton; 
	private Long typeCode;
	private String pendingValueAllLanguages;
	private String revertValueAllLanguages;
	
	public Long getNameEventAttrId() {
		return nameEventAttrId;
	}
	public void setNameEventAttrId(Long nameEventAttrId) {
		this.nameEventAttrId = nameEventAttrId;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public String getRevertValue() {
		return revertValue;
	}
	public void setRevertValue(String revertValue) {
		this.revertValue = revertValue;
	}
	public String getPendingValue() {
		return pendingValue;
	}
	public void setPendingValue(String pendingValue) {
		this.pendingValue = pendingValue;
	}
	public String getCalculaton() {
		return calculaton;
	}
	public void setCalculaton(String calculaton) {
		this.calculaton = calculaton;
	}
	public Long getTypeCode() {
		return typeCode;
	}
	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}
	public String getPendingValueAllLanguages() {
		return pendingValueAllLanguages;
	}
	public void setPendingValueAllLanguages(String pendingValueAllLanguages) {
		this.pendingValueAllLanguages = pendingValueAllLanguages;
	}
	public String getRevertValueAllLanguages() {
		return revertValueAllLanguages;
	}
	public void setRevertValueAllLanguages(String revertValueAllLanguages) {
		this.revertValueAllLanguages = revertValueAllLanguages;
	}

	
}
