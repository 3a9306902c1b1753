/*
 * Holds a user preference's id, name and global indicator together with the names of its master
 * and customer repositories, using plain getters and setters that do no lookups or checks.
 */
package com.mitevan.epim.shared.model.extensions;

public class UserPreferenceNameObject {
	
	/**
	 * Every field starts null and stays null until its setter runs, so readers must allow for
	 * unset values, including a null globalInd rather than zero.
	 */
	private String userPreferenceId = null;
	private String userPreferenceName = null;
	private String masterRepositoryName = null;
	private String customerRepositoryName = null;
	private Long globalInd = null;
	public String getCustomerRepositoryName() {
		return customerRepositoryName;
	}
	public void setCustomerRepositoryName(String customerRepositoryName) {
		this.customerRepositoryName = customerRepositoryName;
	}
	public String getMasterRepositoryName() {
		return masterRepositoryName;
	}
	public void setMasterRepositoryName(String masterRepositoryName) {
		this.masterRepositoryName = masterRepositoryName;
	}
	public String getUserPreferenceId() {
		return userPreferenceId;
	}
	public void setUserPreferenceId(String userPreferenceId) {
		this.userPreferenceId = userPreferenceId;
	}
	public String getUserPreferenceName() {
		return userPreferenceName;
	}
	public void setUserPreferenceName(String userPreferenceName) {
		this.userPreferenceName = userPreferenceName;
	}
	public Long getGlobalInd() {
		return globalInd;
	}
	public void setGlobalInd(Long globalInd) {
		this.globalInd = globalInd;
	}
	
}
