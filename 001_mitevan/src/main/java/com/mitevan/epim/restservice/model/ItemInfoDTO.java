/*
 * Holds per-item flags and validation results: two booleans that start true, a Vector of error
 * strings and a Vector of Long rule levels, a severity starting at 0, and a validation level taken
 * from EPIMConstants.getMaxRuleLevel() when each instance is built. Nothing here keeps the two
 * Vectors the same size.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.shared.util.EPIMConstants;

import java.util.Vector;

import org.apache.commons.lang.builder.ToStringBuilder;

public class ItemInfoDTO {
	private boolean 	isEditable = true;
	private boolean 	isStatic = true;
	/**
	 * getErrorList returns this same Vector, not a copy, so a caller who adds to it through the
	 * getter changes this object.
	 */
	private Vector<String>	errorList = new Vector<String>();
	private Vector<Long>	errorRuleLevelList = new Vector<Long>();
	private int 		errorSeverity = 0;
	/**
	 * The call runs once per construction, so each instance keeps the value it got at that moment.
	 */
	private Integer		validationLevel = EPIMConstants.getMaxRuleLevel();

	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}  

	public boolean isEditable() {
		return isEditable;
	}

	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}
	
	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public Vector<String> getErrorList() {
		return errorList;
	}

	/**
	 * Passing null here makes getErrorList return null instead of the empty Vector created above.
	 */
	public void setErrorList(Vector<String> errorList) {
		this.errorList = errorList;
	}

	public Vector<Long> getErrorRuleLevelList() {
		return errorRuleLevelList;
	}

	public void setErrorRuleLevelList(Vector<Long> errorRuleLevelList) {
		this.errorRuleLevelList = errorRuleLevelList;
	}

	public int getErrorSeverity() {
		return errorSeverity;
	}

	public void setErrorSeverity(int errorSeverity) {
		this.errorSeverity = errorSeverity;
	}

	public Integer getValidationLevel() {
		return validationLevel;
	}

	public void setValidationLevel(Integer validationLevel) {
		this.validationLevel = validationLevel;
	}

}
