/*
 * Holds one server record, a Long key plus a license key byte array and a last-update timestamp,
 * and supplies the entity name, key name and key value that BaseValueObject asks for. Equality
 * through keyEquals, hashCode and toString all look at serverId alone.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bserver extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "Bserver";

    // Attributes
    public static final String ATTRIBUTE_serverId = "serverId";
    public static final String PRIMARY_KEY_COLUMN = "serverId";
    private Long serverId;

    public static final String ATTRIBUTE_licenseKey = "licenseKey";
    private byte [] licenseKey;

    public static final String ATTRIBUTE_lastUpdateDatetime = "lastUpdateDatetime";
    private Timestamp lastUpdateDatetime;

    // Constructors
    public Bserver() {
        super();
    }

    /**
     * Leaves serverId null; the array and timestamp are kept as passed, not copied.
     */
    public Bserver(byte [] licenseKey,Timestamp lastUpdateDatetime){
        super();
        this.licenseKey = licenseKey;
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

    // Accessors
    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }
    public String toString() {
        return new ToStringBuilder(this).append("serverId", getServerId())
                .toString();
    }

    /**
     * Compares serverId only; two objects whose ids are both null count as equal.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof Bserver) ) return false;
        Bserver castOther = (Bserver) other;
        return new EqualsBuilder().append(this.getServerId(), castOther.getServerId())
                .isEquals();
    }

    /**
     * Uses serverId alone to match keyEquals, so setting a new id changes the hash.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getServerId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * A null id is returned as 0, so 0 covers both an unset id and an id of zero.
     */
    public long getPrimaryKeyValue() {
        if (this.serverId != null ) {
            return this.serverId;
        } else {
            return 0;
        }
    }

    public String getUUIDValue() {
        return uuid;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * Upper-cases the first character and each later lower-case letter, and puts an underscore
     * before each upper-case letter: "serverId" gives SERVER_ID. Later characters that are
     * neither, such as digits, are dropped.
     */
    public String getSQLPrimaryKeyName() {
        String retString = "";
        String priKeyCol = PRIMARY_KEY_COLUMN;
        for(int i=0; i< priKeyCol.length(); i++){
            char chr = priKeyCol.charAt(i);
            Character c = new Character(chr);
            if(i==0){
                retString += c.toString().toUpperCase();
            } else if(Character.isLowerCase(chr)){
                retString += c.toString().toUpperCase();
            } else if(Character.isUpperCase(chr)){
                retString += "_"+c.toString().toUpperCase();
            }
        }
        return retString;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte [] getLicenseKey() {
        return this.licenseKey;
    }
    
    public void setLicenseKey(byte [] licenseKey) {
        this.licenseKey = licenseKey;
    }

    public Timestamp getLastUpdateDatetime() {
        return this.lastUpdateDatetime;
    }
    
    public void setLastUpdateDatetime(Timestamp lastUpdateDatetime) {
        this.lastUpdateDatetime = lastUpdateDatetime;
    }

}
