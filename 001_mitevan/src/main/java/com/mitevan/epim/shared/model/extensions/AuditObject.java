/*
 * Records one audited change to a field: its old and new text values, an action label, when the
 * change happened and who made it. It also keeps the primary-key values that identify the changed
 * row, and an item id. Callers fill it through the seven-argument constructor or through the
 * setters.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

public class AuditObject { 
    private String fieldName = "";
    private String oldValue = "";
    private String newValue = "";
    private String action = "";
    private java.sql.Timestamp changeDate = null;
    private String changerLogin = "";
    /**
     * The constructor and the setter store the given list by reference, so later changes the
     * caller makes to that list show through getPrimaryKeyValueList. Passing null replaces the
     * empty default with null.
     */
    private ArrayList<String> primaryKeyValueList = new ArrayList<String>();
    /**
     * Defaults to -1, and the seven-argument constructor does not set it, so it stays -1 until
     * setItemId is called.
     */
    private Long itemId=new Long(-1);

    public AuditObject() {}

    public AuditObject(String aFieldName, String anOldValue, String aNewValue, String anAction,
                       java.sql.Timestamp aChangeDate, String aChangerLogin, ArrayList<String> priKeyValueList) {
        this.fieldName = aFieldName;
        this.oldValue = anOldValue;
        this.newValue = aNewValue;
        this.action = anAction;
        this.changeDate = aChangeDate;
        this.changerLogin = aChangerLogin;
        this.primaryKeyValueList = priKeyValueList;
    }
    
    public void setPrimaryKeyValueList(ArrayList<String> priKeyValueList) {
        this.primaryKeyValueList = priKeyValueList;
    }
    
    public ArrayList<String> getPrimaryKeyValueList() {
        return primaryKeyValueList;
    }

    public void setFieldName(String aFieldName) {
        this.fieldName = aFieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String anOldValue) {
        this.oldValue = anOldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String aNewValue) {
        this.newValue = aNewValue;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String anAction) {
        this.action = anAction;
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

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public Long getItemId() {
		return itemId;
	}
}
