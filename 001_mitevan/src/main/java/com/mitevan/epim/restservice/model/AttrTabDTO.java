/*
 * Attribute tab plus its list of groups and two String-keyed maps, one of attribute info and one
 * of security objects.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
* AttrTabDTO Object
*
*/


public class AttrTabDTO extends AttrTabBasicDTO {
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	/**
	 * All three start null, unlike AttrGroupDTO's list, so callers must check or set them before
	 * use.
	 */
	private   ArrayList<AttrGroupDTO> attrGroupList;
	private   HashMap<String, AttrInfoDTO> attrInfoMap;
	private   HashMap<String, SecurityBasicObj> securityBasicObjMap;

	public ArrayList<AttrGroupDTO> getAttrGroupList() {
		return attrGroupList;
	}
	public void setAttrGroupList(ArrayList<AttrGroupDTO> attrGroupList) {
		this.attrGroupList = attrGroupList;
	}
	public HashMap<String, AttrInfoDTO> getAttrInfoMap() {
		return attrInfoMap;
	}
	public void setAttrInfoMap(HashMap<String, AttrInfoDTO> attrInfoMap) {
		this.attrInfoMap = attrInfoMap;
	}
	public void setSecurityBasicObjMap(HashMap<String, SecurityBasicObj> securityBasicObjMap) {
		this.securityBasicObjMap = securityBasicObjMap;
	}
	public HashMap<String, SecurityBasicObj> getSecurityBasicObjMap() {
		return securityBasicObjMap;
	}
}
