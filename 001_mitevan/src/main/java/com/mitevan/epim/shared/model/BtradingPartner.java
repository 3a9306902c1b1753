package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A trading partner (table b_trading_partner) with its address and contact details. Identity
 * rests only on tradingPartnerId.
 */
public class BtradingPartner extends BaseValueObject implements Serializable {

    // Constants for the entity BtradingPartner
    public static final String ENTITY_NAME = "BtradingPartner";
    public static final String ATTRIBUTE_tradingPartnerId = "tradingPartnerId";
    /**
     * Both this constant and ATTRIBUTE_tradingPartnerId hold "tradingPartnerId";
     * getSQLPrimaryKeyName converts this text, so renaming it also changes the derived column
     * name.
     */
    public static final String PRIMARY_KEY_COLUMN = "tradingPartnerId";
    // primary key
    private Long tradingPartnerId;

    public static final String ATTRIBUTE_name = "name";
    private String name;
    public static final String ATTRIBUTE_identification = "identification";
    private String identification;
    public static final String ATTRIBUTE_gtinPrefix = "gtinPrefix";
    /**
     * gtinPrefix and startingSeqNum are stored as given, with no check here on format or range.
     */
    private String gtinPrefix;
    public static final String ATTRIBUTE_startingSeqNum = "startingSeqNum";
    private Long startingSeqNum;
    public static final String ATTRIBUTE_address1 = "address1";
    private String address1;
    public static final String ATTRIBUTE_address2 = "address2";
    private String address2;
    public static final String ATTRIBUTE_city = "city";
    private String city;
    public static final String ATTRIBUTE_state = "state";
    private String state;
    public static final String ATTRIBUTE_postalCode = "postalCode";
    private String postalCode;
    public static final String ATTRIBUTE_country = "country";
    private String country;
    public static final String ATTRIBUTE_customerPoc = "customerPoc";
    private String customerPoc;
    public static final String ATTRIBUTE_email = "email";
    private String email;
    public static final String ATTRIBUTE_workPhone = "workPhone";
    private String workPhone;
    public static final String ATTRIBUTE_cellPhone = "cellPhone";
    private String cellPhone;
    public static final String ATTRIBUTE_fax = "fax";
    private String fax;
    public static final String ATTRIBUTE_createdBy = "createdBy";
    /**
     * createdBy and lastUpdateBy hold a numeric user id while the ...ByLogin fields hold login
     * text; this class sets neither from the other.
     */
    private Long createdBy;
    public static final String ATTRIBUTE_createdByLogin = "createdByLogin";
    private String createdByLogin;
    public static final String ATTRIBUTE_creationDatetime = "creationDatetime";
    /**
     * The Timestamp setters store the reference they receive, and java.sql.Timestamp is mutable,
     * so later changes to the passed object show through this entity.
     */
    private Timestamp creationDatetime;
    public static final String ATTRIBUTE_lastUpdateBy = "lastUpdateBy";
    private Long lastUpdateBy;
    public static final String ATTRIBUTE_lastUpdateByLogin = "lastUpdateByLogin";
    private String lastUpdateByLogin;
    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;
    public static final String ATTRIBUTE_bagency = "bagency";
    // many-to-one
    private Bagency bagency;

    // default constructor
    public BtradingPartner() {
    }

    // property accessors
    public Long getTradingPartnerId() {
        return this.tradingPartnerId;
    }

    public void setTradingPartnerId(Long tradingPartnerId) {
        this.tradingPartnerId = tradingPartnerId;
    }

    public String toString() {
        // Prints only tradingPartnerId, so name, address and contact fields never appear in the
        // output.
        return new ToStringBuilder(this).append("tradingPartnerId", getTradingPartnerId()).toString();
    }

    public boolean keyEquals(Object other) {
        if (!(other instanceof BtradingPartner))
            return false;
        BtradingPartner castOther = (BtradingPartner) other;
        // Only tradingPartnerId is compared; null on both sides is equal, and a null or
        // non-BtradingPartner argument gives false.
        return new EqualsBuilder().append(this.getTradingPartnerId(), castOther.getTradingPartnerId()).isEquals();
    }

    public int hashCode() {
        // Matches keyEquals by hashing tradingPartnerId alone; changing that id while the object
        // is stored in a hash-based collection leaves it under its old hash.
        return new HashCodeBuilder().append(getTradingPartnerId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    public long getPrimaryKeyValue() {
        // A null id gives 0 instead of throwing during unboxing.
        if (tradingPartnerId != null) {
            return tradingPartnerId.longValue();
        } else {
            return 0l;
        }
    }

    /**
     * Always null; this entity has no uuid field.
     */
    public String getUUIDValue() {
        return null;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * "tradingPartnerId" becomes "TRADING_PARTNER_ID".
     */
    public String getSQLPrimaryKeyName() {
        // Walks PRIMARY_KEY_COLUMN one character at a time, starting from an empty string and
        // growing the result by concatenation.
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for (int index = 0; index < priKeyCol.length(); index++) {
            char chr = priKeyCol.charAt(index);
            // An underscore goes before every upper-case letter except the first character, so a
            // leading capital never produces a leading underscore; consecutive capitals each get
            // one, so a key ending "ID" would give "I_D".
            if (Character.isUpperCase(chr) && index > 0) {
                retString += "_";
            }
            // Each character is upper-cased only after the underscore test, which has to run first
            // because it checks the original case.
            retString += Character.toUpperCase(chr);
        }
        return retString;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentification() {
        return this.identification;
    }

    public void setIdentification(String identification) {
        this.identification = identification;
    }

    public String getGtinPrefix() {
        return this.gtinPrefix;
    }

    public void setGtinPrefix(String gtinPrefix) {
        this.gtinPrefix = gtinPrefix;
    }

    public Long getStartingSeqNum() {
        return this.startingSeqNum;
    }

    public void setStartingSeqNum(Long startingSeqNum) {
        this.startingSeqNum = startingSeqNum;
    }

    public String getAddress1() {
        return this.address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return this.address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCustomerPoc() {
        return this.customerPoc;
    }

    public void setCustomerPoc(String customerPoc) {
        this.customerPoc = customerPoc;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWorkPhone() {
        return this.workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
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

    public Bagency getBagency() {
        return this.bagency;
    }

    public void setBagency(Bagency bagency) {
        // Replaces the agency reference; passing null clears the link.
        this.bagency = bagency;
    }

}
