/*
 * One code set subset entry: an id, a code set detail code and a reference back to its
 * DynAssocAttrMapDTO, with link support from ResourceSupport. Fields are stored and returned by
 * reference with no checks.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class DynCodeSetSubsetDTO extends ResourceSupport{
	
	private Long dynCodeSetSubsetId;
	
	/**
	 * Together with the subset list in DynAssocAttrMapDTO, setting this can make the two objects
	 * refer to each other. Code that walks both directions will meet the first object again.
	 */
	private DynAssocAttrMapDTO dynAssocAttrMap;
	
	private String codeSetDetailCode;

	/**
	 * @return the dynCodeSetSubsetId
	 */
	public Long getDynCodeSetSubsetId() {
		return dynCodeSetSubsetId;
	}

	/**
	 * @param dynCodeSetSubsetId the dynCodeSetSubsetId to set
	 */
	public void setDynCodeSetSubsetId(Long dynCodeSetSubsetId) {
		this.dynCodeSetSubsetId = dynCodeSetSubsetId;
	}

	public DynAssocAttrMapDTO getDynAssocAttrMap() {
		return dynAssocAttrMap;
	}

	public void setDynAssocAttrMap(DynAssocAttrMapDTO dynAssocAttrMap) {
		this.dynAssocAttrMap = dynAssocAttrMap;
	}
	/**
	 * @return the codeSetDetailCode
	 */
	public String getCodeSetDetailCode() {
		return codeSetDetailCode;
	}

	/**
	 * @param codeSetDetailCode the codeSetDetailCode to set
	 */
	public void setCodeSetDetailCode(String codeSetDetailCode) {
		this.codeSetDetailCode = codeSetDetailCode;
	}
}
