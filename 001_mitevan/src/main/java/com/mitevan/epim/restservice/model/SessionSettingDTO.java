/*
 * Carries a single session setting, languageId, which is null until set.
 */
package com.mitevan.epim.restservice.model;

public class SessionSettingDTO {

	private Long languageId;

	public Long getLanguageId() {
		return languageId;
	}
	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}
}
