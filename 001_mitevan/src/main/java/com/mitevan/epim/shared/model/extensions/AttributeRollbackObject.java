/*
 * Carries one recorded value of a named field, with the time it changed and the login that changed
 * it, as a plain mutable holder that has no behaviour beyond getters and setters.
 */
package com.mitevan.epim.shared.model.extensions;

public class AttributeRollbackObject { 
    /**
     * The text fields default to empty strings and the timestamp to null, so a no-argument
     * instance returns "" rather than null until it is set. The four-argument constructor stores
     * what it is given, nulls included.
     */
    private String fieldName = "";
    private String value = "";
    private java.sql.Timestamp changeDate = null;
    private String changerLogin = "";

    public AttributeRollbackObject() {}

    public AttributeRollbackObject(String aFieldName, 
                                   String aValue, 
                                   java.sql.Timestamp aChangeDate, 
                                   String aChangerLogin) {
        this.fieldName = aFieldName;
        this.value = aValue;
        this.changeDate = aChangeDate;
        this.changerLogin = aChangerLogin;
    }

    public void setFieldName(String aFieldName) {
        this.fieldName = aFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        this.value = aValue;
    }

    public java.sql.Timestamp getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(java.sql.Timestamp aChangeDate) {
        this.changeDate = aChangeDate;
    }

    public String getChangerLogin() {
        return changerLogin;
    }

    public void setChangerLogin(String aChangerLogin) {
        this.changerLogin = aChangerLogin;
    }
}
