/*
 * Holds one attribute's comparison data: its display and system names, the current value, a
 * pending value with its timestamp and a revert value with its timestamp, through plain getters
 * and setters.
 */
package com.mitevan.epim.shared.model.extensions;

import java.sql.Timestamp;

public class PendingRequestItemCompareValue{

	private String attrDisplayName;
	private String attrSystemName;
	private String currentValue;
	private Timestamp pendingValueDate;
	private String pendingValue;
	private Timestamp revertValueDate;
	private String revertValue;
	
	/**
	 * Arguments follow the field order: display name, system name, current value, pending date,
	 * pending value, revert date, revert value.
	 */
	public PendingRequestItemCompareValue(String inDName, String inSName, String inCValue, Timestamp inPDate, String inPValue, Timestamp inRDate,String inRValue){
		this.attrDisplayName = inDName;
		this.attrSystemName = inSName;
		this.currentValue = inCValue;
		this.pendingValueDate = inPDate;
		this.pendingValue = inPValue;
		this.revertValueDate = inRDate;
		this.revertValue = inRValue;
	}
	/**
	 * Text fields start as empty strings and both timestamps as null, so the string getters return
	 * non-null values until a setter stores null.
	 */
	public PendingRequestItemCompareValue(){
		this.attrDisplayName = "";
		this.attrSystemName = "";
		this.currentValue = "";
		this.pendingValueDate = null;
		this.pendingValue = "";
		this.revertValueDate = null;
		this.revertValue = "";
	}
	public void setAttrDisplayName(String inName){
		this.attrDisplayName = inName;
	}
	public String getAttrDisplayName(){
		return this.attrDisplayName;
	}
	public void setAttrSystemName(String inName){
		this.attrSystemName = inName;
	}
	public String getAttrSystemName(){
		return this.attrSystemName;
	}
	public void setCurrentValue(String inValue){
		this.currentValue = inValue;
	}
	public String getCurrentValue(){
		return this.currentValue;
	}
	public void setPendingValue(String inValue){
		this.pendingValue = inValue;
	}
	public String getPendingValue(){
		return this.pendingValue;
	}
	public void setRevertValue(String inValue){
		this.revertValue = inValue;
	}
	public String getRevertValue(){
		return this.revertValue;
	}
	public void setPendingValueDate(Timestamp inValue){
		this.pendingValueDate = inValue;
	}
	public Timestamp getPendingValueDate(){
		return this.pendingValueDate;
	}
	public void setRevertValueDate(Timestamp inValue){
		this.revertValueDate = inValue;
	}
	public Timestamp getRevertValueDate(){
		return this.revertValueDate;
	}
	
}
