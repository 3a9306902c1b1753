/*
 * Holds one attribute's presentation state for the item editor: the attribute itself, the user's
 * rights, calculation details, visibility flags and the editor widgets to use. The constructor
 * stores only the attribute. Every other field keeps its default (null, false or 0) until the
 * editor calls the matching setter, so a fresh instance reports no value, no error and no edit
 * right.
 */
package com.mitevan.epim.webapps.webcm.repository.editor.delegate;

import com.mitevan.epim.shared.model.BassocGroup;
import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Bsession;
import com.mitevan.epim.shared.model.extensions.CustomFormatAttrValue;
import com.mitevan.epim.shared.model.extensions.CustomRepositoryItem;

import java.util.List;

/**
 * An attribute as the item editor shows it in an attribute group: the attribute, the user's
 * rights on it and how the editor presents it. It has no value or error of its own until the
 * editor gives it one.
 */
public class UIFormatAttr {

	/**
	 * The only field the constructor sets; the session argument is not stored.
	 */
	private BformatAttr bformatAttr;
	/**
	 * Null and false until the editor assigns them, which is what a fresh instance reports.
	 */
	private CustomFormatAttrValue value = null;
	private boolean hasError = false;
	private BassocGroup assocGroup;
	/**
	 * An int, not a boolean. Its default of 0 means a new instance reports that the user may not
	 * edit.
	 */
	private int canEdit = 0;
	private boolean canRead = false;
	private boolean canOwnerEdit = false;
	/**
	 * Stays null until setCalculationInd is called; the calculation JSP and label likewise stay
	 * null until set.
	 */
	private Long calculationInd;
	private String calculationJsp;
	private String calculationLabel;
	private String disableViewPropertiesButton;
	private boolean dynControlAttrInd = false;
	private boolean firstInGroup = false;
	/**
	 * Two separate flags, so hidden and hiddenByFilter can be set independently of each other.
	 */
	private boolean hidden = false;
	private boolean hiddenByFilter = false;
	/**
	 * Null until setLinkedItemList is called; it is stored by reference, not copied.
	 */
	private List<CustomRepositoryItem> linkedItemList;
	private boolean useDynSubsetCodeSetInd = false;
	private boolean useLinkRepoEditor = false;
	private boolean useSearch = false;
	private boolean useTaxonomy = false;

	public UIFormatAttr(BformatAttr bformatAttr, Bsession bs) {
		this.bformatAttr = bformatAttr;
	}

	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}

	/**
	 * @return the item's value of the attribute, or null when the editor has none.
	 */
	public CustomFormatAttrValue getValue() {
		return value;
	}

	public boolean isHasError() {
		return hasError;
	}

	public void setAssocGroup(BassocGroup assocGroup) {
		this.assocGroup = assocGroup;
	}

	/**
	 * @return 1 when the user may edit the attribute, 0 when not.
	 */
	public int getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(int canEdit) {
		this.canEdit = canEdit;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public void setCanOwnerEdit(boolean canOwnerEdit) {
		this.canOwnerEdit = canOwnerEdit;
	}

	public void setCalculationInd(Long calculationInd) {
		this.calculationInd = calculationInd;
	}

	public String getCalculationJsp() {
		return calculationJsp;
	}

	public void setCalculationJsp(String calculationJsp) {
		this.calculationJsp = calculationJsp;
	}

	public String getCalculationLabel() {
		return calculationLabel;
	}

	public void setCalculationLabel(String calculationLabel) {
		this.calculationLabel = calculationLabel;
	}

	public void setDisableViewPropertiesButton(String disableViewPropertiesButton) {
		this.disableViewPropertiesButton = disableViewPropertiesButton;
	}

	public void setDynControlAttrInd(boolean dynControlAttrInd) {
		this.dynControlAttrInd = dynControlAttrInd;
	}

	public void setFirstInGroup(boolean firstInGroup) {
		this.firstInGroup = firstInGroup;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setHiddenByFilter(boolean hiddenByFilter) {
		this.hiddenByFilter = hiddenByFilter;
	}

	public void setLinkedItemList(List<CustomRepositoryItem> linkedItemList) {
		this.linkedItemList = linkedItemList;
	}

	public void setUseDynSubsetCodeSetInd(boolean useDynSubsetCodeSetInd) {
		this.useDynSubsetCodeSetInd = useDynSubsetCodeSetInd;
	}

	public void setUseLinkRepoEditor(boolean useLinkRepoEditor) {
		this.useLinkRepoEditor = useLinkRepoEditor;
	}

	public void setUseSearch(boolean useSearch) {
		this.useSearch = useSearch;
	}

	public void setUseTaxonomy(boolean useTaxonomy) {
		this.useTaxonomy = useTaxonomy;
	}
}
