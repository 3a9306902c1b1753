/*
 * Links a link-relation node and a profile id to two item-info holders, one for the main item and
 * one for the accessory item. Both holders are created with the object, so their getters return
 * non-null until a setter replaces them.
 */
package com.mitevan.epim.shared.catalog;

public class PubRepLinkrelInfoObj {
	private PubRepLinkrelNode linkrelNode = null;
	private Long profileId = null;
	private PubItemInfoObj mainItem = new PubItemInfoObj();
	private PubItemInfoObj accessoryItem = new PubItemInfoObj();
	
	public PubRepLinkrelInfoObj() {
	}
	
	/**
	 * Only the node reference is copied; the profile id stays null, and the two item holders are
	 * new empty ones rather than copies of the original's.
	 */
	public PubRepLinkrelInfoObj(PubRepLinkrelInfoObj original) {
		this.linkrelNode = original.getLinkrelNode();
	}
	
	public PubItemInfoObj getMainItem() {
		return mainItem;
	}
	
	public void setMainItem(PubItemInfoObj mainItem) {
		this.mainItem = mainItem;
	}
	
	public PubItemInfoObj getAccessoryItem() {
		return accessoryItem;
	}
	
	public void setAccessoryItem(PubItemInfoObj accessoryItem) {
		this.accessoryItem = accessoryItem;
	}

	public PubRepLinkrelNode getLinkrelNode() {
		return linkrelNode;
	}

	public void setLinkrelNode(PubRepLinkrelNode linkrelNode) {
		this.linkrelNode = linkrelNode;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

}
