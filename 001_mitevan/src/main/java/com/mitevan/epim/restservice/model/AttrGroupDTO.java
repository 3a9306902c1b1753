/*
 * Attribute group plus its attributes; the list starts empty, and the getter returns that same
 * list for callers to fill.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.List;

/**
* AttrGroupDTO Object
*
*/
public class AttrGroupDTO extends AttrGroupBasicDTO {
	private List<AttributeDTO> 		attrList = new ArrayList<AttributeDTO>();

	public List<AttributeDTO> getAttrList() {
		return attrList;
	}

	public void setAttrList(List<AttributeDTO> attrList) {
		this.attrList = attrList;
	}
	
}
