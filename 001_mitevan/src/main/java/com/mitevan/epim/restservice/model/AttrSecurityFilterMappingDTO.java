/*
 * Holds one mapping between an attribute security filter and an attribute: the mapping ID, a
 * permission bitmask, the attribute both as an object and as an ID, the filter ID, and read and
 * write flags. Extending ResourceSupport lets Spring HATEOAS links be attached. No method derives
 * one field from another, so the bitmask, the flags and the two attribute forms are kept in step
 * only by callers.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

/**
* AttrSecurityFilterMappingDTO Object
* 
*/
public class AttrSecurityFilterMappingDTO extends ResourceSupport {

	// PK
	private Long attrSecurityFilterMapId;
	
	// Read/Write Bitmask
	private Long permissionBitmask;
	
	// Attribute this mapping applies to
	private AttributeDTO formatAttrDTO;
	
	private Long formatAttrId;
	
	// FK to the attribute security filter
	private Long attrSecurityFilterId;
	
	// Read and write access indicators
	private boolean readInd = false;
	private boolean writeInd = false;
	
	/**
	 * Leaves every reference field null and both flags false.
	 */
	public AttrSecurityFilterMappingDTO(){
		
	}
	
	/**
	 * Boxes the primitive bitmask into the Long field; formatAttrId is not read from formatAttrDTO
	 * and stays null.
	 */
	public AttrSecurityFilterMappingDTO(long permissionBitmask, AttributeDTO formatAttrDTO){
		this.permissionBitmask = permissionBitmask;
		this.formatAttrDTO = formatAttrDTO;
		this.attrSecurityFilterId = null;
		this.attrSecurityFilterMapId = null;
	}

	public Long getAttrSecurityFilterMapId() {
		return attrSecurityFilterMapId;
	}

	public void setAttrSecurityFilterMapId(Long attrSecurityFilterMapId) {
		this.attrSecurityFilterMapId = attrSecurityFilterMapId;
	}

	public Long getPermissionBitmask() {
		return permissionBitmask;
	}

	public void setPermissionBitmask(Long permissionBitmask) {
		this.permissionBitmask = permissionBitmask;
	}

	public Long getAttrSecurityFilterId() {
		return attrSecurityFilterId;
	}

	public void setAttrSecurityFilterId(Long attrSecurityFilterId) {
		this.attrSecurityFilterId = attrSecurityFilterId;
	}

	public AttributeDTO getFormatAttrDTO() {
		return formatAttrDTO;
	}

	public void setFormatAttrDTO(AttributeDTO formatAttrDTO) {
		this.formatAttrDTO = formatAttrDTO;
	}

	public Long getFormatAttrId() {
		return formatAttrId;
	}

	public void setFormatAttrId(Long formatAttrId) {
		this.formatAttrId = formatAttrId;
	}

	public boolean isReadInd() {
		return readInd;
	}

	public void setReadInd(boolean readInd) {
		this.readInd = readInd;
	}

	public boolean isWriteInd() {
		return writeInd;
	}

	public void setWriteInd(boolean writeInd) {
		this.writeInd = writeInd;
	}
}
