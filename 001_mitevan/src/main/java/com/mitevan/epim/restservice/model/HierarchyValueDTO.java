/*
 * Plain holder for a named hierarchy value that refers to a code set, an attribute, a numeric type
 * and a dynamic association id. It has no base class or view annotations, every field starts null,
 * and the setters store whatever they are given.
 */
package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

public class HierarchyValueDTO  {

	private String name;
	private Long codeSetId;
	private Long attributeId;
	private Long type;
	private Long dynAssocId;

	public HierarchyValueDTO () {}

	@Override
	public String toString() {
		// Reflection-based, so the string lists every field and includes new ones without edits.
		return ToStringBuilder.reflectionToString(this);
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getCodeSetId() {
		return codeSetId;
	}
	public void setCodeSetId(Long codeSetId) {
		this.codeSetId = codeSetId;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public Long getType() {
		return type;
	}
	public void setType(Long type) {
		this.type = type;
	}
	public Long getDynAssocId() {
		return dynAssocId;
	}
	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
	}

}
