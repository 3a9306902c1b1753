/*
 * Holds one login session: the Buser it belongs to, login and logout times, remote host, language,
 * encoding, several Long flags and ids, and a security context value, with a getter and setter for
 * each. Like the other model classes, it reports its entity name and key to BaseValueObject and
 * bases keyEquals, hashCode and toString on sessionId alone. The SQL column name of the security
 * context value is kept as a ready constant next to its attribute name.
 */
package com.mitevan.epim.shared.model;

import com.mitevan.epim.shared.model.core.BaseValueObject;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class Bsession extends BaseValueObject implements Serializable {

    public static final String ENTITY_NAME = "Bsession";

    // Attributes
    public static final String ATTRIBUTE_sessionId = "sessionId";
    public static final String PRIMARY_KEY_COLUMN = "sessionId";
    private Long sessionId;

    public static final String ATTRIBUTE_buser = "buser";
    /**
     * Holds the Buser object itself rather than its id.
     */
    private Buser buser;

    public static final String ATTRIBUTE_loginDatetime = "loginDatetime";
    private Timestamp loginDatetime;

    public static final String ATTRIBUTE_logoutDatetime = "logoutDatetime";
    private Timestamp logoutDatetime;

    public static final String ATTRIBUTE_remoteHost = "remoteHost";
    private String remoteHost;

    public static final String ATTRIBUTE_disableExpirationInd = "disableExpirationInd";
    /**
     * Stored as a nullable Long; this class puts no limit on its values.
     */
    private Long disableExpirationInd;

    public static final String ATTRIBUTE_reclock = "reclock";
    private Long reclock;

    public static final String ATTRIBUTE_language = "language";
    private String language;

    public static final String ATTRIBUTE_encoding = "encoding";
    private String encoding;

    public static final String ATTRIBUTE_externalSessionInfo = "externalSessionInfo";
    private String externalSessionInfo;

    public static final String ATTRIBUTE_primaryUserId = "primaryUserId";
    /**
     * Not set by the full constructor; only setPrimaryUserId fills it.
     */
    private Long primaryUserId;
    
    public static final String ATTRIBUTE_epxSessionId = "epxSessionId";
    /**
     * Like primaryUserId, left out of the full constructor and filled only by its setter.
     */
    private String epxSessionId;
    
    public static final String ATTRIBUTE_securityContextValue = "securityContextValue";
    /**
     * The upper snake case form of the attribute name, the same form getSQLPrimaryKeyName builds
     * for the key column.
     */
    public static final String SQL_ATTRIBUTE_securityContextValue = "SECURITY_CONTEXT_VALUE";
    private Long securityContextValue;


    // Constructors
    public Bsession() {
        super();
    }

    /**
     * Sets every field but sessionId, primaryUserId and epxSessionId, which start null. The buser
     * and timestamp references are stored as given.
     */
    public Bsession(Buser buser,Timestamp loginDatetime,Timestamp logoutDatetime,String remoteHost,Long disableExpirationInd,Long reclock,String language,String encoding,String externalSessionInfo, Long securityContextValue){
        super();
        this.buser = buser;
        this.loginDatetime = loginDatetime;
        this.logoutDatetime = logoutDatetime;
        this.remoteHost = remoteHost;
        this.disableExpirationInd = disableExpirationInd;
        this.reclock = reclock;
        this.language = language;
        this.encoding = encoding;
        this.externalSessionInfo = externalSessionInfo;
        this.securityContextValue = securityContextValue;
    }

    // Accessors
    public Long getSessionId() {
        return sessionId;
    }

    public void setSessionId(Long sessionId) {
        this.sessionId = sessionId;
    }

    public Long getSecurityContextValue() {
        return securityContextValue;
    }

    /**
     * Takes the value as given, null included.
     */
    public void setSecurityContextValue(Long scv) {
        this.securityContextValue = scv;
    }

    
    public String toString() {
        return new ToStringBuilder(this).append("sessionId", getSessionId())
                .toString();
    }

    /**
     * Only sessionId is compared: two sessions for different users but the same id are equal, and
     * two with null ids are equal too.
     */
    public boolean keyEquals(Object other) {
        if ( !(other instanceof Bsession) ) return false;
        Bsession castOther = (Bsession) other;
        return new EqualsBuilder().append(this.getSessionId(), castOther.getSessionId())
                .isEquals();
    }

    /**
     * Built from sessionId alone to agree with keyEquals; calling setSessionId after the object is
     * in a hashed collection changes the hash.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getSessionId()).toHashCode();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    /**
     * Returns 0 for a null id, so an unset id and an id of 0 give the same result.
     */
    public long getPrimaryKeyValue() {
        if (this.sessionId != null ) {
            return this.sessionId;
        } else {
            return 0;
        }
    }

    /**
     * Returns the uuid field inherited from BaseValueObject.
     */
    public String getUUIDValue() {
        return uuid;
    }

    public String getPrimaryKeyName() {
        return PRIMARY_KEY_COLUMN;
    }

    /**
     * Walks PRIMARY_KEY_COLUMN one character at a time: index 0 is upper-cased, lower-case letters
     * are upper-cased, upper-case letters get an underscore first, and anything else after index 0
     * is skipped. "sessionId" yields SESSION_ID.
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
     * Returns the shared Buser reference, so changes made through it are seen by this session too.
     */
    public Buser getBuser() {
        return this.buser;
    }
    
    public void setBuser(Buser buser) {
        this.buser = buser;
    }

    public Timestamp getLoginDatetime() {
        return this.loginDatetime;
    }
    
    public void setLoginDatetime(Timestamp loginDatetime) {
        this.loginDatetime = loginDatetime;
    }

    /**
     * Nothing here checks that logout comes after login or that it is set at all.
     */
    public Timestamp getLogoutDatetime() {
        return this.logoutDatetime;
    }
    
    public void setLogoutDatetime(Timestamp logoutDatetime) {
        this.logoutDatetime = logoutDatetime;
    }

    public String getRemoteHost() {
        return this.remoteHost;
    }
    
    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public Long getDisableExpirationInd() {
        return this.disableExpirationInd;
    }
    
    public void setDisableExpirationInd(Long disableExpirationInd) {
        this.disableExpirationInd = disableExpirationInd;
    }

    public Long getReclock() {
        return this.reclock;
    }
    
    public void setReclock(Long reclock) {
        this.reclock = reclock;
    }

    public String getLanguage() {
        return this.language;
    }
    
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEncoding() {
        return this.encoding;
    }
    
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getExternalSessionInfo() {
        return this.externalSessionInfo;
    }
    
    public void setExternalSessionInfo(String externalSessionInfo) {
        this.externalSessionInfo = externalSessionInfo;
    }

    public String getEpxSessionId() {
        return this.epxSessionId;
    }
    
    public void setEpxSessionId(String epxSessionId) {
        this.epxSessionId = epxSessionId;
    }

   public Long getPrimaryUserId() {
        return this.primaryUserId;
    }
    
    public void setPrimaryUserId(Long primaryUserId) {
        this.primaryUserId = primaryUserId;
    }
}
