package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A user of the system (table b_user): login, encrypted password, contact details and security
 * context flags. Identity rests only on userId.
 */
public class Buser extends BaseValueObject implements Serializable {

    // Constants for the entity Buser
    public static final String ENTITY_NAME = "Buser";
    public static final String ATTRIBUTE_userId = "userId";
    public static final String PRIMARY_KEY_COLUMN = "userId";
    // primary key
    private Long userId;

    public static final String ATTRIBUTE_login = "login";
    /**
     * A plain string with no check here for uniqueness, case or emptiness; keyEquals ignores it.
     */
    private String login;
    public static final String ATTRIBUTE_pswd = "pswd";
    /**
     * No transformation happens here: getPswd returns exactly the string given to setPswd, so any
     * encoding has to be applied before the setter.
     */
    private String pswd;
    public static final String ATTRIBUTE_firstName = "firstName";
    private String firstName;
    public static final String ATTRIBUTE_middleName = "middleName";
    private String middleName;
    public static final String ATTRIBUTE_lastName = "lastName";
    private String lastName;
    public static final String ATTRIBUTE_email = "email";
    private String email;
    public static final String ATTRIBUTE_companyName = "companyName";
    private String companyName;
    public static final String ATTRIBUTE_description = "description";
    private String description;
    public static final String ATTRIBUTE_businessTitle = "businessTitle";
    private String businessTitle;
    public static final String ATTRIBUTE_department = "department";
    private String department;
    public static final String ATTRIBUTE_workPhone = "workPhone";
    private String workPhone;
    public static final String ATTRIBUTE_homePhone = "homePhone";
    private String homePhone;
    public static final String ATTRIBUTE_cellPhone = "cellPhone";
    private String cellPhone;
    public static final String ATTRIBUTE_fax = "fax";
    private String fax;
    public static final String ATTRIBUTE_ldapInd = "ldapInd";
    /**
     * The ...Ind fields are Long rather than boolean, so each can also be null, and this class
     * does not limit them to particular numbers.
     */
    private Long ldapInd;
    public static final String ATTRIBUTE_impersonateInd = "impersonateInd";
    private Long impersonateInd;
    public static final String ATTRIBUTE_loggedInInd = "loggedInInd";
    private Long loggedInInd;
    public static final String ATTRIBUTE_securityContextValue = "securityContextValue";
    private Long securityContextValue;
    public static final String ATTRIBUTE_securityContextUserInd = "securityContextUserInd";
    private Long securityContextUserInd;
    public static final String ATTRIBUTE_securityContextManagerInd = "securityContextManagerInd";
    private Long securityContextManagerInd;
    public static final String ATTRIBUTE_createdBy = "createdBy";
    /**
     * createdBy and lastUpdateBy hold numeric user ids while the ...ByLogin fields hold login
     * text; each is set on its own, and neither is derived from the other.
     */
    private Long createdBy;
    public static final String ATTRIBUTE_createdByLogin = "createdByLogin";
    private String createdByLogin;
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    /**
     * Both Timestamp fields store the mutable java.sql.Timestamp reference they receive, so
     * altering the passed object later alters this user's value.
     */
    private Timestamp creationDatetime;
    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;
    public static final String ATTRIBUTE_lastUpdateByLogin = "lastUpdateByLogin";
    private String lastUpdateByLogin;
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;
    public static final String ATTRIBUTE_uuid = "uuid";
    /**
     * This is the value getUUIDValue returns, so setUuid also changes the entity's reported UUID;
     * keyEquals does not compare it.
     */
    private String uuid;
    public static final String ATTRIBUTE_bgroupUsers = "bgroupUsers";
    // collection of one-to-many
    private Set<BgroupUser> bgroupUsers = new HashSet<BgroupUser>(0);

    // default constructor
    public Buser() {
    }

    // property accessors
    public Long getUserId() {
        return this.userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String toString() {
        // Prints only userId, so login, pswd and contact fields never appear in the output.
        return new ToStringBuilder(this).append("userId", getUserId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof Buser))
            return false;
        Buser castOther = (Buser) other;
        // Compares userId only, so two users with the same login but different ids differ, and two
        // unsaved users whose ids are both null are equal.
        return new EqualsBuilder().append(this.getUserId(), castOther.getUserId()).isEquals();
    }

    public int hashCode() {
        // Hash of userId alone, consistent with keyEquals; changing userId while the object sits
        // in a HashSet strands it under its old hash.
        return new HashCodeBuilder().append(getUserId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue() {
        // A null userId gives 0 instead of throwing during unboxing.
        if (userId != null) {
            return userId.longValue();
        } else {
            return 0l;
        }
    }

    public String getUUIDValue() {
        // Returns the stored uuid, which is null until setUuid is called.
        return this.uuid;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * "userId" becomes "USER_ID".
     */
    public String getSQLPrimaryKeyName() {
        // Traced for this key, 'u','s','e','r' are upper-cased to "USER", then the 'I' at index 4
        // triggers an underscore, and 'd' becomes "D".
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            // index > 0 keeps a capital first letter from producing a leading underscore; every
            // capital in a run gets its own underscore.
            if (Character.isUpperCase(chr) && index > 0) {
                retString += "_";
            }
            retString += Character.toUpperCase(chr);
        }
        return retString;
    }

    public String getLogin() {
        return this.login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPswd() {
        return this.pswd;
    }

    public void setPswd(String pswd) {
        this.pswd = pswd;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBusinessTitle() {
        return this.businessTitle;
    }

    public void setBusinessTitle(String businessTitle) {
        this.businessTitle = businessTitle;
    }

    public String getDepartment() {
        return this.department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getWorkPhone() {
        return this.workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getHomePhone() {
        return this.homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getCellPhone() {
        return this.cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getFax() {
        return this.fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public Long getLdapInd() {
        return this.ldapInd;
    }

    public void setLdapInd(Long ldapInd) {
        this.ldapInd = ldapInd;
    }

    public Long getImpersonateInd() {
        return this.impersonateInd;
    }

    public void setImpersonateInd(Long impersonateInd) {
        this.impersonateInd = impersonateInd;
    }

    public Long getLoggedInInd() {
        return this.loggedInInd;
    }

    public void setLoggedInInd(Long loggedInInd) {
        this.loggedInInd = loggedInInd;
    }

    public Long getSecurityContextValue() {
        return this.securityContextValue;
    }

    public void setSecurityContextValue(Long securityContextValue) {
        this.securityContextValue = securityContextValue;
    }

    public Long getSecurityContextUserInd() {
        return this.securityContextUserInd;
    }

    public void setSecurityContextUserInd(Long securityContextUserInd) {
        this.securityContextUserInd = securityContextUserInd;
    }

    public Long getSecurityContextManagerInd() {
        return this.securityContextManagerInd;
    }

    public void setSecurityContextManagerInd(Long securityContextManagerInd) {
        this.securityContextManagerInd = securityContextManagerInd;
    }

    public Long getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedByLogin() {
        return this.createdByLogin;
    }

    public void setCreatedByLogin(String createdByLogin) {
        this.createdByLogin = createdByLogin;
    }

    public Timestamp getCreationDatetime() {
        return this.creationDatetime;
    }

    public void setCreationDatetime(Timestamp creationDatetime) {
        this.creationDatetime = creationDatetime;
    }

    public Long getLastUpdateBy() {
        return this.lastUpdateBy;
    }

    public void setLastUpdateBy(Long lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public String getLastUpdateByLogin() {
        return this.lastUpdateByLogin;
    }

    public void setLastUpdateByLogin(String lastUpdateByLogin) {
        this.lastUpdateByLogin = lastUpdateByLogin;
    }

    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }

    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Set<BgroupUser> getBgroupUsers() {
        // Returns the set held in the field, not a copy, so adding or removing BgroupUser entries
        // through it changes this user's collection directly.
        return this.bgroupUsers;
    }

    public void setBgroupUsers(Set<BgroupUser> bgroupUsers) {
        // Stores the given set itself, so later changes by the caller show through, and passing
        // null leaves the field null.
        this.bgroupUsers = bgroupUsers;
    }

}
