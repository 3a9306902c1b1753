/*
 * Holds the option values for a validation job as plain fields with getters and setters. The field
 * initializers are the defaults kept by the no-argument constructor, and nothing here checks or
 * interprets the numeric codes.
 */
package com.mitevan.epim.shared.model.extensions;

public class CustomValidationOptions {
	/**
	 * These are defaults. The nine-argument constructor overwrites every field from here through
	 * reportValidationLevel.
	 */
	private int jobOption = 2;
	private int jobType = 0;
	private int jobRecords = 4;
	private int jobLevel = 1;
	private String savedSetName = null;
	private boolean fromSyncIn = false;
	private boolean doDynamicAttrCheck = false;
	private long doCorrectionFileTypeCode = 0;
	private long reportValidationLevel = 1;
	private int outputFileFormat = 0;
	private boolean doLogFileWrite = true;
	private int validateAtLevel = 1;
	
	public CustomValidationOptions() {}
	
	/**
	 * The parameters come in a different order from the fields, with jobLevel before jobRecords,
	 * so a caller who swaps the two gets no type error. outputFileFormat, doLogFileWrite and
	 * validateAtLevel are not parameters and keep their defaults of 0, true and 1.
	 */
	public CustomValidationOptions(int jobOption, int jobType, int jobLevel, int jobRecords, String ssName, boolean fromSyncIn, boolean doDynamic, long doCorrectionTypeCode, long reportValidationLevel) {
		this.jobOption = jobOption;
		this.jobType = jobType;
		this.jobRecords = jobRecords;
		this.savedSetName = ssName;
		this.fromSyncIn = fromSyncIn;
		this.doDynamicAttrCheck = doDynamic;
		this.doCorrectionFileTypeCode = doCorrectionTypeCode;
		this.reportValidationLevel = reportValidationLevel;
		this.jobLevel = jobLevel;
	}

	/**
	 * Set only through setOutputFileFormat, like doLogFileWrite and validateAtLevel; neither
	 * constructor assigns them.
	 */
	public int getOutputFileFormat() {
		return outputFileFormat;
	}

	public void setOutputFileFormat(int val) {
		outputFileFormat = val;
	}
	
	public int getJobOption() {
		return jobOption;
	}

	public void setJobOption(int jobOption) {
		this.jobOption = jobOption;
	}

	public int getJobType() {
		return jobType;
	}

	public void setJobType(int jobType) {
		this.jobType = jobType;
	}
	
	public int getJobRecords() {
		return jobRecords;
	}

	public void setJobRecords(int jobRecords) {
		this.jobRecords = jobRecords;
	}
	
	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}
	
	public void setSavedSetName(String value) {
		savedSetName = value;
	}
	
	public String getSavedSetName() {
		return savedSetName;
	}
	
	public void setFromSyncIn(boolean value) {
		fromSyncIn = value;
	}
	
	public boolean getFromSyncIn() {
		return fromSyncIn;
	}
	
	public void setDoLogFileWrite(boolean value) {
		doLogFileWrite = value;
	}
	
	public boolean getDoLogFileWrite() {
		return doLogFileWrite;
	}
	
	public void setValidateAtLevel(int value) {
		validateAtLevel = value;
	}
	
	public int getValidateAtLevel() {
		return validateAtLevel;
	}
	
	public void setDoDynamicAttrCheck(boolean value) {
		doDynamicAttrCheck = value;
	}
	
	public boolean getDoDynamicAttrCheck() {
		return doDynamicAttrCheck;
	}

	public long getDoCorrectionFileTypeCode() {
		return doCorrectionFileTypeCode;
	}

	public void setDoCorrectionFileTypeCode(long doCorrectionFileTypeCode) {
		this.doCorrectionFileTypeCode = doCorrectionFileTypeCode;
	}

	public long getReportValidationLevel() {
		return reportValidationLevel;
	}

	public void setReportValidationLevel(long reportValidationLevel) {
		this.reportValidationLevel = reportValidationLevel;
	}
}
