/*
 * Pairs a LanguageDTO with an edit indicator held as a string that defaults to "0", while the
 * language starts null.
 */
package com.mitevan.epim.restservice.model;

public class UserLangDTO 
{
	private LanguageDTO language = null;
	private String editInd = "0";

	public LanguageDTO getLanguage() {
		return language;
	}
	public void setLanguage(LanguageDTO language) {
		this.language = language;
	}
	public String getEditInd() {
		return editInd;
	}
	public void setEditInd(String editInd) {
		this.editInd = editInd;
	}
}
