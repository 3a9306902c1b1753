package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Blanguage;
import com.mitevan.epim.shared.model.BpubXmlAttr;

/**
 * Custom class to handle header info for a  <code>BpubXmlAttr</code> object
 * 
 */
public class CustomPubXmlAttr{

	/**
	 * Language and attribute stay null under the no-argument constructor and are held by
	 * reference.
	 */
	private Blanguage language = null;
	private BpubXmlAttr pubXmlAttr = null;
	/**
	 * Defaults to "". The three-argument constructor and setHeader store any value given,
	 * including null.
	 */
	private String header = "";
	
	public CustomPubXmlAttr() {
		super();
	}

	/**
	 * @param pubXmlAttr
	 * @param language
	 * @param header
	 */
	public CustomPubXmlAttr(BpubXmlAttr pubXmlAttr, Blanguage language, String header){
		this.language = language;
		this.pubXmlAttr = pubXmlAttr;
		this.header = header;
	}
	
	/**
	 * @return the language
	 */
	public Blanguage getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(Blanguage language) {
		this.language = language;
	}

	/**
	 * @return the pubXmlAttr
	 */
	public BpubXmlAttr getPubXmlAttr() {
		return pubXmlAttr;
	}
	/**
	 * @param pubXmlAttr the pubXmlAttr to set
	 */
	public void setPubXmlAttr(BpubXmlAttr pubXmlAttr) {
		this.pubXmlAttr = pubXmlAttr;
	}
	
	public String getHeader() {
		return header;
	}

	/**
	 * @param header
	 */
	public void setHeader(String header) {
		this.header = header;
	}
}
