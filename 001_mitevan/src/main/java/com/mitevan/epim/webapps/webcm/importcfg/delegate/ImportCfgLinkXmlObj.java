/*
 * Reduces a stored import link to the name of its link relationship, for XML.
 */
package com.mitevan.epim.webapps.webcm.importcfg.delegate;

import com.mitevan.epim.shared.model.BimportConfigLink;

/**
 * One link of an import configuration detail in its XML form: the link relationship by name.
 */
public class ImportCfgLinkXmlObj {

	private String linkRelationshipName;

	public void loadObject(BimportConfigLink bObj) {
		// Without a relationship, the name stays null.
		if (bObj.getBlinkRelationship() != null) {
			linkRelationshipName = bObj.getBlinkRelationship().getName();
		}
	}

	public String getLinkRelationshipName() {
		return linkRelationshipName;
	}
}
