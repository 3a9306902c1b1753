/*
 * Holds the identifying names of a saved filter as plain mutable fields with getters and setters:
 * its id, its name, a user preference name, and master and customer repository names. Every field
 * starts null, and no method checks, derives or links any value.
 */
package com.mitevan.epim.shared.model.extensions;

public class FilterNameObject {
	/**
	 * The five fields are independent: setting one never changes another, and a field never set
	 * reads back as null.
	 */
	private String filterId = null;
	private String filterName = null;
	private String userPreferenceName = null;
	private String masterRepositoryName = null;
	private String customerRepositoryName = null;
	
	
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
	public String getFilterId() {
		return filterId;
	}
	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
	public String getFilterName() {
		return filterName;
	}
	public void setFilterName(String filterName) {
		this.filterName = filterName;
	}
	public String getUserPreferenceName() {
		return userPreferenceName;
	}
	public void setUserPreferenceName(String userPreferenceName) {
		this.userPreferenceName = userPreferenceName;
	}
	
}
