/*
 * Holds a link relationship's name, id, link type and list of LinkedItem entries. The bean
 * accessors and the JiBX_access_load and JiBX_access_store pairs read and write the same fields,
 * the pairs without going through any setter.
 */
package com.mitevan.epim.webservice;

import java.util.ArrayList;

/**
 *
 * LinkRelationship Class maps to the XML complex type of LinkRelationship.
 * LinkRelationship encapsulate list of LinkedItem.
 * 
 *
 */
public class LinkRelationship 
{
	private String name;
	private Long id;
	private String linkType;
	/**
	 * Held and returned by reference, and null until set, so a caller who edits the returned list
	 * edits this object.
	 */
	private ArrayList<LinkedItem>  linkedItemList;
	
	public ArrayList<LinkedItem> getLinkedItemList() {
		return linkedItemList;
	}
	
	public void setLinkedItemList(ArrayList<LinkedItem>  inList) {
		linkedItemList = inList;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores its argument in name, the field that getName returns.
	 */
	public void setMessageId(String name) {
		this.name = name;
	}

	public String getLinkType() {
		return linkType;
	}

	public void setLinkType(String linkType) {
		this.linkType = linkType;
	}

// Begin JiBX generated code
	public void JiBX_access_store_name_1_0(String p) { name = p; }
	public void JiBX_access_store_id_1_0(Long p) { id = p; }
	public void JiBX_access_store_linkType_1_0(String p) { linkType = p; }
	/**
	 * Takes a raw ArrayList, so element types go unchecked until an element is read as a
	 * LinkedItem.
	 */
	public void JiBX_access_store_linkedItemList_1_0(java.util.ArrayList p) {
		this.linkedItemList = p;
	}
	public String JiBX_access_load_name_1_0() { return name; }
	public Long JiBX_access_load_id_1_0() { return id; }
	public String JiBX_access_load_linkType_1_0() { return linkType; }
	public java.util.ArrayList JiBX_access_load_linkedItemList_1_0() {
		return linkedItemList;
	}
// End JiBX generated code

}
