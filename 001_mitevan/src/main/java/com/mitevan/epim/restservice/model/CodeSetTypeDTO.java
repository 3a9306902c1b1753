/*
 * Describes a code set type as a mutable bean on top of BaseDTO: its id, name, description, a
 * hierarchy field, ordering, a uuid, and two maps of names and descriptions. Every field is read
 * and written only through its own getter and setter, and nothing is computed or checked. The map
 * accessors replace methods declared in a supertype, so code that holds the base type reaches this
 * class's maps.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

public class CodeSetTypeDTO extends BaseDTO {

	private Long codeSetTypeId;
	private String name;
	private String description;
	/**
	 * The numeric fields are boxed Long, so an unset value stays null rather than becoming zero.
	 */
	private Long hierarchyInd;
	private Long sequenceNum;
	private String uuid;
	/**
	 * Both maps are raw HashMaps with no key or value types, so nothing checks what is put into
	 * them when the code compiles.
	 */
	private HashMap nameMlang;
	private HashMap descMlang;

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
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getHierarchyInd() {
		return hierarchyInd;
	}
	public void setHierarchyInd(Long hierarchyInd) {
		this.hierarchyInd = hierarchyInd;
	}
	public Long getSequenceNum() {
		return sequenceNum;
	}
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	@Override
	public HashMap getNameMlang() {
		return nameMlang;
	}
	@Override
	public void setNameMlang(HashMap nameMlang) {
		this.nameMlang = nameMlang;
	}
	@Override
	public HashMap getDescMlang() {
		return descMlang;
	}
	@Override
	public void setDescMlang(HashMap descMlang) {
		this.descMlang = descMlang;
	}
}
