/*
 * Describes one attribute mapping inside a dynamic association. It holds its own id, the owning
 * association id, the attribute id and name, a code set detail code, inheritance state and its
 * code set subset entries. It extends Spring HATEOAS ResourceSupport, so instances can also carry
 * hypermedia links. Its accessors store and return fields without copying.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.List;

import org.springframework.hateoas.ResourceSupport;

public class DynAssocAttrMapDTO extends ResourceSupport {

	/**
	 * The three subset codes are the strings "0", "1" and "2". The static getters below return
	 * these same constants.
	 */
	public static final String SUBSET_CODE_SET_VAL_NONE = "0";

	public static final String SUBSET_CODE_SET_VAL_ALL = "1";

	public static final String SUBSET_CODE_SET_VAL_SUBSET = "2";

	private Long dynAssocAttrMapId;
	private Long dynAssocId;
	private Long attributeId;
	private String attributeName;
	private String codeSetDetailCode;
	private String inheritedFromCode;
	/**
	 * Primitive boolean defaulting to false, unlike the boxed fields, so it is never null.
	 */
	private boolean inherited = false;

	/**
	 * This list starts empty, while dynSubCodesetList below starts null. Callers must null-check
	 * that one, and this one only if a setter stored null.
	 */
	private ArrayList<DynCodeSetSubsetDTO> bdynCodeSetSubsets = new ArrayList<DynCodeSetSubsetDTO>(0);
	private List<String> dynSubCodesetList;

	/**
	 * @return the dynSubCodesetList
	 */
	public List<String> getDynSubCodesetList() {
		return dynSubCodesetList;
	}

	/**
	 * @param dynSubCodesetList
	 *            the dynSubCodesetList to set
	 */
	public void setDynSubCodesetList(List<String> dynSubCodesetList) {
		this.dynSubCodesetList = dynSubCodesetList;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String aName) {
		this.attributeName = aName;
	}

	public String getInheritedFromCode() {
		return inheritedFromCode;
	}

	public void setInheritedFromCode(String inheritedFromCode) {
		this.inheritedFromCode = inheritedFromCode;
	}

	public Long getDynAssocAttrMapId() {
		return dynAssocAttrMapId;
	}

	public void setDynAssocAttrMapId(Long dynAssocAttrMapId) {
		this.dynAssocAttrMapId = dynAssocAttrMapId;
	}

	public Long getDynAssocId() {
		return dynAssocId;
	}

	public void setDynAssocId(Long dynAssocId) {
		this.dynAssocId = dynAssocId;
	}

	public Long getAttributeId() {
		return attributeId;
	}

	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}

	public String getCodeSetDetailCode() {
		return codeSetDetailCode;
	}

	public void setCodeSetDetailCode(String codeSetDetailCode) {
		this.codeSetDetailCode = codeSetDetailCode;
	}

	public static String getSubsetCodeSetValNone() {
		return SUBSET_CODE_SET_VAL_NONE;
	}

	public static String getSubsetCodeSetValAll() {
		return SUBSET_CODE_SET_VAL_ALL;
	}

	public static String getSubsetCodeSetValSubset() {
		return SUBSET_CODE_SET_VAL_SUBSET;
	}

	public boolean isInherited() {
		return inherited;
	}

	public void setInherited(boolean inherited) {
		this.inherited = inherited;
	}

	/**
	 * The accessor names differ from the field name, so bean tools expose this list as the
	 * dynCodeSetSubsetsDTO property. The getter returns the live list.
	 */
	public ArrayList<DynCodeSetSubsetDTO> getDynCodeSetSubsetsDTO() {
		return bdynCodeSetSubsets;
	}

	public void setDynCodeSetSubsetsDTO(ArrayList<DynCodeSetSubsetDTO> bdynCodeSetSubsets) {
		this.bdynCodeSetSubsets = bdynCodeSetSubsets;
	}
}
