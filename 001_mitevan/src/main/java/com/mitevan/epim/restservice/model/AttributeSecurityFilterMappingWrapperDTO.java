/*
 * Bundles one attribute security filter with a list of its attribute mappings, and extends
 * ResourceSupport so links can be added.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

import org.springframework.hateoas.ResourceSupport;

/**
* AttributeSecurityFilterMappingWrapperDTO Object
*
*/

public class AttributeSecurityFilterMappingWrapperDTO extends ResourceSupport {

	/**
	 * Both fields start non-null, as an empty filter and an empty list, so the getters return
	 * usable objects until a setter passes null.
	 */
	AttrSecurityFilterDTO attrSecurityFilterDTO = new AttrSecurityFilterDTO();
	
	// Contains list of all filter mappings
	ArrayList<AttrSecurityFilterMappingDTO> attrSecurityFilterMappingList = new ArrayList<>();
	
	public AttributeSecurityFilterMappingWrapperDTO(){
		
	}

	public AttrSecurityFilterDTO getAttrSecurityFilterDTO() {
		return attrSecurityFilterDTO;
	}

	public void setAttrSecurityFilterDTO(AttrSecurityFilterDTO attrSecurityFilterDTO) {
		this.attrSecurityFilterDTO = attrSecurityFilterDTO;
	}

	public ArrayList<AttrSecurityFilterMappingDTO> getAttrSecurityFilterMappingList() {
		return attrSecurityFilterMappingList;
	}

	public void setAttrSecurityFilterMappingList(
			ArrayList<AttrSecurityFilterMappingDTO> attrSecurityFilterMappingList) {
		this.attrSecurityFilterMappingList = attrSecurityFilterMappingList;
	}
}
