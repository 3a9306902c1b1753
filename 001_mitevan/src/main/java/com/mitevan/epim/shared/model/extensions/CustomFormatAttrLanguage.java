/*
 * Pairs a format attribute with a language. Both are set by the only constructor and can be
 * replaced through the setters. Nothing checks either value for null.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;
import com.mitevan.epim.shared.model.Blanguage;

public class CustomFormatAttrLanguage 
{
	private BformatAttr formatAttr;
	private Blanguage language;
	
	public CustomFormatAttrLanguage( BformatAttr inFa, Blanguage inLang )
	{
		formatAttr = inFa;
		language = inLang;
	}
	
	public BformatAttr getFormatAttr() {
		return formatAttr;
	}

	public void setFormatAttr( BformatAttr fa ) {
		this.formatAttr = fa;
	}

	public void setLanguage( Blanguage value ) {
		language = value;
	}

	public Blanguage getLanguage() {
		return language;
	}
}
