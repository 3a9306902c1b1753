package com.mitevan.epim.webapps.webcm.repository.editor.delegate;

import com.mitevan.epim.shared.model.BformatAttr;

/**
 * An attribute as the item editor shows it in an attribute group.
 */
public class UIFormatAttr {

	private BformatAttr bformatAttr;

	public BformatAttr getBformatAttr() {
		return bformatAttr;
	}

	public void setBformatAttr(BformatAttr bformatAttr) {
		this.bformatAttr = bformatAttr;
	}
}
