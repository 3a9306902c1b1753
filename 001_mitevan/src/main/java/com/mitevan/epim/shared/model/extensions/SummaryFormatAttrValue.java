/*
 * Pairs a display name with a value and an integer sequence number. All three are set by the
 * constructor and can be replaced by setters. Nothing here orders the objects or checks the
 * sequence number.
 */
package com.mitevan.epim.shared.model.extensions;

public class SummaryFormatAttrValue {
	
	private String displayName;
	private String value;
	private int sequenceNum;
	
	public SummaryFormatAttrValue(String inName, String inValue, int inSeqNum) {
		this.displayName = inName;
		this.value = inValue;
		this.sequenceNum = inSeqNum;
	}
	
	public void setDisplayName(String inName) {
		this.displayName = inName;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}
	
	public void setValue(String inValue) {
		this.value = inValue;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public int getSequenceNum() {
		return this.sequenceNum;
	}
	
	public void setSequenceNum(int inSeqNum) {
		this.sequenceNum = inSeqNum;
	}

}
