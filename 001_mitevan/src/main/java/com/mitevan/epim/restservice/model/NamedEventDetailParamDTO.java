/*
 * Bundles a list of item ids with a list of NamedEventAttrDTO entries. Both lists are stored and
 * returned by reference, so changes made through a getter alter this object.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;

public class NamedEventDetailParamDTO {

	private List<Long> itemIdList;
	private List<NamedEventAttrDTO> nameEventAttrList;

	public List<Long> getItemIdList() {
		return itemIdList;
	}
	public void setItemIdList(List<Long> itemIdList) {
		this.itemIdList = itemIdList;
	}
	public List<NamedEventAttrDTO> getNameEventAttrList() {
		return nameEventAttrList;
	}
	public void setNameEventAttrList(List<NamedEventAttrDTO> nameEventAttrList) {
		this.nameEventAttrList = nameEventAttrList;
	}
}
