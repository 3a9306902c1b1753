/*
 * Holds the state of one object-level security setting: the BobjSecurity record, an enabled flag,
 * the available attribute and item security filters with the id selected from each, and a
 * hasChanged flag. Every field changes only through its own setter. hasChanged therefore stays
 * false until a caller sets it; nothing here updates it when other fields change.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BattrSecurityFilter;
import com.mitevan.epim.shared.model.BitemSecurityFilter;
import com.mitevan.epim.shared.model.BobjSecurity;

import java.util.List;

public class ObjectSecurityObject {
	private BobjSecurity objSecurity=null;
	private boolean enabled=false;
	private List<BattrSecurityFilter> attrSecurityFilterList=null;
	private List<BitemSecurityFilter> itemSecurityFilterList=null;
	/**
	 * Selected ids are stored apart from the filter lists, and nothing here checks that an id
	 * matches an entry in its list.
	 */
	private Long selectedAttrSecurityFilterId=null;
	private Long selectedItemSecurityFilterId=null;
	private boolean hasChanged=false;

	/**
	 * Restates the field defaults; itemSecurityFilterList is not listed but is already null from
	 * its initializer.
	 */
	public ObjectSecurityObject() {
		objSecurity=null;
		enabled=false;
		attrSecurityFilterList=null;
		selectedAttrSecurityFilterId=null;
		selectedItemSecurityFilterId=null;
		hasChanged = false;
	}
	public boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public BobjSecurity getObjSecurity() {
		return objSecurity;
	}
	public void setObjSecurity(BobjSecurity objSecurity) {
		this.objSecurity = objSecurity;
	}

	public List<BattrSecurityFilter> getAttrSecurityFilterList() {
		return attrSecurityFilterList;
	}
	public void setAttrSecurityFilterList(List<BattrSecurityFilter> attrSecurityFilterList) {
		this.attrSecurityFilterList = attrSecurityFilterList;
	}
	public Long getSelectedAttrSecurityFilterId() {
		return selectedAttrSecurityFilterId;
	}
	public void setSelectedAttrSecurityFilterId(Long selectedAttrSecurityFilterId) {
		this.selectedAttrSecurityFilterId = selectedAttrSecurityFilterId;
	}
	
	public List<BitemSecurityFilter> getItemSecurityFilterList() {
		return itemSecurityFilterList;
	}
	public void setItemSecurityFilterList(List<BitemSecurityFilter> itemSecurityFilterList) {
		this.itemSecurityFilterList = itemSecurityFilterList;
	}
	public Long getSelectedItemSecurityFilterId() {
		return selectedItemSecurityFilterId;
	}
	public void setSelectedItemSecurityFilterId(Long selectedItemSecurityFilterId) {
		this.selectedItemSecurityFilterId = selectedItemSecurityFilterId;
	}
	public boolean getHasChanged() {
		return hasChanged;
	}
	public void setHasChanged(boolean hasChanged) {
		this.hasChanged = hasChanged;
	}
	
}
