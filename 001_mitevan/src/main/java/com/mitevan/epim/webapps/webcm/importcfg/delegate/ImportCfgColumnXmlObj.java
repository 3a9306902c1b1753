/*
 * Copies one stored import column into flat fields for XML and keeps the target attribute only by
 * its name.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.model.BimportConfigColumn;

/**
 * One column of an import configuration detail in its XML form: the source column, its settings
 * and the target attribute by name.
 */
public class ImportCfgColumnXmlObj {

	private String sourceColumnName;
	private String defaultValue;
	private Long itemStateColumnId;
	private Long alternatePkeyInd;
	private Long overrideOptionInd;
	/**
	 * Only the attribute's name is copied. It is null when the column has no attribute.
	 */
	private String formatAttrName;
	private String languageExt;

	/**
	 * Reads every field from bObj in one pass. A null bObj throws NullPointerException on the
	 * first getter.
	 */
	public void loadObject(BimportConfigColumn bObj) {
		sourceColumnName = bObj.getSourceColumnName();
		defaultValue = bObj.getDefaultValue();
		itemStateColumnId = bObj.getItemStateColumnId();
		alternatePkeyInd = bObj.getAlternatePkeyInd();
		overrideOptionInd = bObj.getOverrideOptionInd();
		// Without an attribute, the name keeps its earlier value, which is null on a new object.
		if (bObj.getBformatAttr() != null) {
			formatAttrName = bObj.getBformatAttr().getName();
		}
		// The language extension is copied as stored and may be null.
		languageExt = bObj.getLanguageExt();
	}

	public String getSourceColumnName() {
		return sourceColumnName;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public Long getItemStateColumnId() {
		return itemStateColumnId;
	}
	public Long getAlternatePkeyInd() {
		return alternatePkeyInd;
	}
	public Long getOverrideOptionInd() {
		return overrideOptionInd;
	}
	public String getFormatAttrName() {
		return formatAttrName;
	}
	public String getLanguageExt() {
		return languageExt;
	}
}
