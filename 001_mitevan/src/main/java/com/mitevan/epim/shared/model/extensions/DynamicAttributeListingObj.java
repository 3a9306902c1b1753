package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Battr;

/**
 * Holds an attribute with its dynamic association names and a selection flag. The flag is kept as
 * a string and defaults to "0", and the names default to empty rather than null.
 */
public class DynamicAttributeListingObj {
	private Battr attr = null;
	private String dynAssocNames = new String();
	private String isSelected = "0";
	
	/**
	 * @return the dynAssocNames
	 */
	public String getDynAssocNames() {
		return dynAssocNames;
	}
	/**
	 * @param dynAssocNames the dynAssocNames to set
	 */
	public void setDynAssocNames(String dynAssocNames) {
		this.dynAssocNames = dynAssocNames;
	}
	/**
	 * @return the attr
	 */
	public Battr getAttr() {
		return attr;
	}
	/**
	 * @param attr the attr to set
	 */
	public void setAttr(Battr attr) {
		this.attr = attr;
	}
	/**
	 * @return the isSelected
	 */
	public String getIsSelected() {
		return isSelected;
	}
	/**
	 * @param isSelected the isSelected to set
	 */
	public void setIsSelected(String isSelected) {
		this.isSelected = isSelected;
	}
}
