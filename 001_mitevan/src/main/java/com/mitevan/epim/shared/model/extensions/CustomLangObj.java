package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.Blanguage;

/**
 * Custom object wrapping a <code>Blanguage</code> together with the current language
 * 
 */
public class CustomLangObj{
	
	private Blanguage language = null;
	private String curLangExt = "";
	/**
	 * Defaults to "0"; the three-argument constructor stores its canEdit argument here.
	 */
	private String userLangInd = "0";
	
	public CustomLangObj() {
		super();
	}

	/**
	 * @param language
	 * @param curLangExt
	 * @param canEdit
	 */
	public CustomLangObj(Blanguage language, String curLangExt, String canEdit){
		this.language = language;
		this.curLangExt = curLangExt;
		userLangInd = canEdit;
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
	 * @return the userLangInd
	 */
	public String getUserLangInd() {
		return userLangInd;
	}

	/**
	 * @param userLangInd the userLangInd to set
	 */
	public void setUserLangInd(String userLangInd) {
		this.userLangInd = userLangInd;
	}

	/**
	 * @return the name in the current language
	 */
	public String getNameByCurLangExt() {
		// The name is looked up with the stored extension, which defaults to "".
		return language.getName(curLangExt);
	}

	/**
	 * @return the description in the current language
	 */
	public String getDescriptionByCurLangExt() {
		return language.getDescription(curLangExt);
	}
	
	public String getCurLangExt(){
		return curLangExt;
	}
	
	/**
	 * @return "1" if this is the default language, otherwise "0"
	 */
	public String getDefLangFlag(){
		// A null default indicator counts as not default, and so does any value other than 1.
		if((language.getDefaultInd() != null) && (language.getDefaultInd().longValue() == 1))
			return "1";
		
		return "0";
	}
	
}
