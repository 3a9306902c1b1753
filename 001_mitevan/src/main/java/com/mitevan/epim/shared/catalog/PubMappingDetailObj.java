/*
 * Holds one mapping detail as mutable state: several string forms of a template, a two-level map
 * of element data, link short names, and icon priorities and items. Both maps start empty and both
 * lists start null. Setters store the given reference, and getters return the live maps, so
 * callers can fill them in place.
 */
package com.mitevan.epim.shared.catalog;

import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

import java.util.HashMap;
import java.util.List;

public class PubMappingDetailObj {

	private String originalStr = null;
	private String templateStr = null;
	private String displayStr = null;
	private String templateWithFname = null;
	/**
	 * The outer key selects an inner map, which in turn maps keys to element data; this class does
	 * not interpret either key.
	 */
	private HashMap<String, HashMap<String, PubElementDataObj>> dataHash = new HashMap<String, HashMap<String, PubElementDataObj>>();
	private HashMap<String, String> linkShortNameHash = new HashMap<String, String>();
	/**
	 * Both lists stay null until set, so readers must check for null before iterating.
	 */
	private List<String> iconPriorityList = null;
	private List<CustomRepositoryItem> iconItemList = null;
	
	
	public List<CustomRepositoryItem> getIconItemList() {
		return iconItemList;
	}
	public void setIconItemList(List<CustomRepositoryItem> iconItemList) {
		this.iconItemList = iconItemList;
	}
	public List<String> getIconPriorityList() {
		return iconPriorityList;
	}
	public void setIconPriorityList(List<String> iconPriorityList) {
		this.iconPriorityList = iconPriorityList;
	}
	public HashMap<String, String> getLinkShortNameHash() {
		return linkShortNameHash;
	}
	public void setLinkShortNameHash(HashMap<String, String> linkShortNameHash) {
		this.linkShortNameHash = linkShortNameHash;
	}
	public HashMap<String, HashMap<String, PubElementDataObj>> getDataHash() {
		return dataHash;
	}
	public void setDataHash(
			HashMap<String, HashMap<String, PubElementDataObj>> dataHash) {
		this.dataHash = dataHash;
	}
	public String getOriginalStr() {
		return originalStr;
	}
	public void setOriginalStr(String originalStr) {
		this.originalStr = originalStr;
	}
	public String getTemplateStr() {
		return templateStr;
	}
	public void setTemplateStr(String templateStr) {
		this.templateStr = templateStr;
	}
	public String getDisplayStr() {
		return displayStr;
	}
	public void setDisplayStr(String displayStr) {
		this.displayStr = displayStr;
	}
	public String getTemplateWithFname() {
		return templateWithFname;
	}
	public void setTemplateWithFname(String templateWithFname) {
		this.templateWithFname = templateWithFname;
	}
	
	
}
