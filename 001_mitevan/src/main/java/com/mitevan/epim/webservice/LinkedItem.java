/*
 * Holds one linked entry: the linked repository's id and name, the linked item's id, a sequence
 * number, and two AttrData lists for display attributes and properties. The bean accessors and the
 * JiBX_access_load and JiBX_access_store pairs read and write the same fields, with the pairs
 * bypassing the setters. Every field starts null, and the lists are kept and handed out by
 * reference.
 */
package com.mitevan.epim.webservice;

import java.util.ArrayList;

/**
 *
 * LinkedItem Class maps to the XML element of LinkedItem.
 * LinkedItem contains information of Linked Item
 * 
 *
 */
public class LinkedItem
{
	private Long linkedRepositoryId;
	private String linkedRepositoryName;
	private Long linkedItemId;
	private Long sequenceNum;
	/**
	 * Both lists are stored as given, not copied, so changes made through a list passed to a
	 * setter or taken from a getter show up here.
	 */
	private ArrayList<AttrData> displayAttributes;
	private ArrayList<AttrData> properties;
	
	public ArrayList<AttrData> getDisplayAttributes() {
		return displayAttributes;
	}
	
	public void setDisplayAttributes(ArrayList<AttrData> inName) {
		displayAttributes = inName;
	}
	
	public ArrayList<AttrData> getProperties() {
		return properties;
	}
	
	public void setProperties(ArrayList<AttrData> inName) {
		properties = inName;
	}
	
	public Long getLinkedRepositoryId() {
		return linkedRepositoryId;
	}

	public void setLinkedRepositoryId(Long id) {
		linkedRepositoryId = id;
	}

	public String getLinkedRepositoryName() {
		return linkedRepositoryName;
	}

	public void setLinkedRepositoryName(String name) {
		linkedRepositoryName = name;
	}

	public Long getLinkedItemId() {
		return linkedItemId;
	}

	public void setLinkedItemId(Long name) {
		this.linkedItemId = name;
	}
	
	public Long getSequenceNum() {
		return sequenceNum;
	}

	public void setSequenceNum(Long name) {
		this.sequenceNum = name;
	}

// Begin JiBX generated code
	public void JiBX_access_store_linkedRepositoryId_1_0(Long p) { linkedRepositoryId = p; }
	public void JiBX_access_store_linkedRepositoryName_1_0(String p) { linkedRepositoryName = p; }
	public void JiBX_access_store_linkedItemId_1_0(Long p) { linkedItemId = p; }
	public void JiBX_access_store_sequenceNum_1_0(Long p) { sequenceNum = p; }
	/**
	 * Raw ArrayList parameter: element types are not checked, and an element that is not an
	 * AttrData fails with ClassCastException only when it is read as one.
	 */
	public void JiBX_access_store_displayAttributes_1_0(java.util.ArrayList p) {
		this.displayAttributes = p;
	}
	public void JiBX_access_store_properties_1_0(java.util.ArrayList p) {
		this.properties = p;
	}
	public Long JiBX_access_load_linkedRepositoryId_1_0() { return linkedRepositoryId; }
	public String JiBX_access_load_linkedRepositoryName_1_0() { return linkedRepositoryName; }
	public Long JiBX_access_load_linkedItemId_1_0() { return linkedItemId; }
	public Long JiBX_access_load_sequenceNum_1_0() { return sequenceNum; }
	/**
	 * Returns the list itself, the same object that getDisplayAttributes returns.
	 */
	public java.util.ArrayList JiBX_access_load_displayAttributes_1_0() {
		return displayAttributes;
	}
	public java.util.ArrayList JiBX_access_load_properties_1_0() {
		return properties;
	}
// End JiBX generated code
}
