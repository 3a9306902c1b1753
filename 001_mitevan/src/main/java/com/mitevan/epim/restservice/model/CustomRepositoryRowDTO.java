/*
 * One row of a repository listing: the item, its ids, an ordered map of display values, a per-row
 * array of menu flags and a status message. The public MENU_ constants are indexes into the flag
 * array.
 */
package com.mitevan.epim.restservice.model;

import java.util.LinkedHashMap;

import org.springframework.hateoas.ResourceSupport;

public class CustomRepositoryRowDTO extends ResourceSupport {
	private ItemDTO item;
	private Long itemId;
	private Long linkedParentItemId;
	private Long mapItemId;
	/**
	 * LinkedHashMap keeps insertion order, so values come out in the order they were put.
	 */
	private LinkedHashMap<String, String> itemDataMap;
    /**
     * Six flags, one per MENU_ index from 0 to 5, all false until set; an array of another length
     * passed to the setter replaces it as is, and reading an index past its end throws
     * ArrayIndexOutOfBoundsException.
     */
    private boolean[] menuEnabledArray=new boolean[6];

	//indexes into menuEnabledArray
	public static int MENU_EDIT=0;
	public static int MENU_DELIST=1;
	public static int MENU_DELETE=2;
	public static int MENU_WITHDRAW=3;
	public static int MENU_TRX_MGMT=4;
	public static int MENU_STATE_MGMT=5;

	
	/**
	 * Null until set.
	 */
	private String statusMsgDisplay = null;
	
	public ItemDTO getItem() {
		return item;
	}
	public void setItem(ItemDTO item) {
		this.item = item;
	}
	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public Long getMapItemId() {
		return mapItemId;
	}
	public void setMapItemId(Long mapItemId) {
		this.mapItemId = mapItemId;
	}
	public Long getLinkedParentItemId() {
		return linkedParentItemId;
	}
	public void setLinkedParentItemId(Long linkedParentItemId) {
		this.linkedParentItemId = linkedParentItemId;
	}
	public LinkedHashMap<String, String> getItemDataMap() {
		return itemDataMap;
	}
	public void setItemDataMap(LinkedHashMap<String, String> itemDataMap) {
		this.itemDataMap = itemDataMap;
	}
    public boolean[] getMenuEnabledArray() {
	return menuEnabledArray;
    }
    public void setMenuEnabledArray(boolean[] menuEnabledArray) {
	this.menuEnabledArray = menuEnabledArray;
    }

    public String getStatusMsgDisplay() {
		return statusMsgDisplay;
	}
	public void setStatusMsgDisplay(String statusMsgDisplay) {
		this.statusMsgDisplay = statusMsgDisplay;
	}
    

}
