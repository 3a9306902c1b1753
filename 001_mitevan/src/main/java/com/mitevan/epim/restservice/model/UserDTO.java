/*
 * Carries one user account across the REST layer: login and password, names and contact details,
 * account indicators, loginTime, a list of group ids, and audit ids, each paired with a login
 * string. Every accessor stores or returns its value exactly as given, and no field is derived
 * from another. The code that fills this object must therefore keep related fields, such as
 * createdBy and createdByLogin, consistent.
 */
package com.mitevan.epim.restservice.model;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * A user. The password travels only into the server (create/update); ldapInd and
 * securityContextUserInd are the entity's 0/1 indicators as booleans.
 */
public class UserDTO extends BaseDTO {

	private Long userId;
	private String login;
	private String password;
	private String firstName;
	private String middleName;
	private String lastName;
	private String email;
	private String companyName;
	private String description;
	private String businessTitle;
	private String department;
	private String workPhone;
	private String homePhone;
	private String cellPhone;
	private String fax;
	/**
	 * This is a Boolean wrapper, so besides true and false it can be null when the client leaves
	 * it out.
	 */
	private Boolean ldapInd;
	/**
	 * impersonateInd and loggedInInd stay Long, unlike the two Boolean indicators. They carry
	 * whatever number is set and are null when absent.
	 */
	private Long impersonateInd;
	private Long loggedInInd;
	/**
	 * securityContextValue and securityContextManagerInd are plain Longs with no meaning attached
	 * in this class; how they are read is up to the code that sets them.
	 */
	private Long securityContextValue;
	private Boolean securityContextUserInd;
	private Long securityContextManagerInd;
	/**
	 * This is a java.sql.Timestamp, unlike the LocalDateTime fields of other DTOs here, and it has
	 * no per-field serializer, so the mapper's default date handling decides its JSON form.
	 */
	private Timestamp loginTime;
	/**
	 * The list is held and returned by reference, not copied, so adding to the list from
	 * getGroupIdList changes this user object; it is null until set.
	 */
	private ArrayList<Long> groupIdList;
	/**
	 * Each audit id and its login are independent fields, and setting one never updates the other.
	 */
	private Long createdBy;
	private String createdByLogin;
	private Long lastUpdateBy;
	private String lastUpdateByLogin;
	/**
	 * uuid is a free string; nothing here checks its format or that it matches userId.
	 */
	private String uuid;

	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getLogin() {
		return login;
	}
	public void setLogin(String login) {
		this.login = login;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getBusinessTitle() {
		return businessTitle;
	}
	public void setBusinessTitle(String businessTitle) {
		this.businessTitle = businessTitle;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getWorkPhone() {
		return workPhone;
	}
	public void setWorkPhone(String workPhone) {
		this.workPhone = workPhone;
	}
	public String getHomePhone() {
		return homePhone;
	}
	public void setHomePhone(String homePhone) {
		this.homePhone = homePhone;
	}
	public String getCellPhone() {
		return cellPhone;
	}
	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}
	public String getFax() {
		return fax;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public Boolean getLdapInd() {
		return ldapInd;
	}
	public void setLdapInd(Boolean ldapInd) {
		this.ldapInd = ldapInd;
	}
	public Long getImpersonateInd() {
		return impersonateInd;
	}
	public void setImpersonateInd(Long impersonateInd) {
		this.impersonateInd = impersonateInd;
	}
	public Long getLoggedInInd() {
		return loggedInInd;
	}
	public void setLoggedInInd(Long loggedInInd) {
		this.loggedInInd = loggedInInd;
	}
	public Long getSecurityContextValue() {
		return securityContextValue;
	}
	public void setSecurityContextValue(Long securityContextValue) {
		this.securityContextValue = securityContextValue;
	}
	public Boolean getSecurityContextUserInd() {
		return securityContextUserInd;
	}
	public void setSecurityContextUserInd(Boolean securityContextUserInd) {
		this.securityContextUserInd = securityContextUserInd;
	}
	public Long getSecurityContextManagerInd() {
		return securityContextManagerInd;
	}
	public void setSecurityContextManagerInd(Long securityContextManagerInd) {
		this.securityContextManagerInd = securityContextManagerInd;
	}
	public Timestamp getLoginTime() {
		return loginTime;
	}
	public void setLoginTime(Timestamp loginTime) {
		this.loginTime = loginTime;
	}
	public ArrayList<Long> getGroupIdList() {
		return groupIdList;
	}
	public void setGroupIdList(ArrayList<Long> groupIdList) {
		this.groupIdList = groupIdList;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public String getCreatedByLogin() {
		return createdByLogin;
	}
	public void setCreatedByLogin(String createdByLogin) {
		this.createdByLogin = createdByLogin;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public String getLastUpdateByLogin() {
		return lastUpdateByLogin;
	}
	public void setLastUpdateByLogin(String lastUpdateByLogin) {
		this.lastUpdateByLogin = lastUpdateByLogin;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
