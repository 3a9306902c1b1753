package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.hateoas.ResourceSupport;

public class DynAssocWrapperDTO extends ResourceSupport{
	
	/**
	 * Starts as an empty DynAssocDTO, so the getter returns null only after setDynAssocDTO(null).
	 */
	DynAssocDTO dynAssocDTO =  new DynAssocDTO();
	
	/**
	 * Has no initialiser and is null until set. Key matching uses DynAssocAttrMapDTO's equals and
	 * hashCode, which come from its superclass.
	 */
	HashMap<DynAssocAttrMapDTO, ArrayList<DynCodeSetSubsetDTO>> dynAssocAttrMap;

	
	/**
	 * @return the dynAssocDTO
	 */
	public DynAssocDTO getDynAssocDTO() {
		return dynAssocDTO;
	}

	/**
	 * @param dynAssocDTO the dynAssocDTO to set
	 */
	public void setDynAssocDTO(DynAssocDTO dynAssocDTO) {
		this.dynAssocDTO = dynAssocDTO;
	}	
	
	/**
	 * @return the dynAssocAttrMap
	 */
	public HashMap<DynAssocAttrMapDTO, ArrayList<DynCodeSetSubsetDTO>> getDynAssocAttrMap() {
		return dynAssocAttrMap;
	}

	/**
	 * @param dynAssocAttrMap the dynAssocAttrMap to set
	 */
	public void setDynAssocAttrMap(
			HashMap<DynAssocAttrMapDTO, ArrayList<DynCodeSetSubsetDTO>> dynAssocAttrMap) {
		this.dynAssocAttrMap = dynAssocAttrMap;
	}
	
	
}
