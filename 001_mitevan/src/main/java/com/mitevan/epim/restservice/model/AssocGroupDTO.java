/*
 * Data holder for an association group: ID, name, description, seeded indicator and two raw maps
 * of per-language text, exposed through plain getters and setters with no checks.
 */
package com.mitevan.epim.restservice.model;

import java.util.HashMap;

/**
* AssocGroupDTO Object
*
*/
public class AssocGroupDTO extends BaseDTO {
	private Long 				assocGroupId;
	private String 				name;
	/**
	 * Overrides the inherited accessors with fields of this class; the getter returns the stored
	 * map itself, so edits through it change this object.
	 */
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

	private String 				description;
	private Long seededInd;
	private HashMap nameMlang;
	private HashMap descMlang;
	public Long getAssocGroupId() {
		return assocGroupId;
	}
	public void setAssocGroupId(Long assocGroupId) {
		this.assocGroupId = assocGroupId;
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
	public Long getSeededInd() {
		return seededInd;
	}
	public void setSeededInd(Long seededInd) {
		this.seededInd = seededInd;
	}
	
}
