/*
 * Describes one attribute of a business key: the format attribute, its name, its sequence and a
 * handling code, whose named values are the two constants.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BformatAttr;

/*
 * CustomBusinessKeyEntry.java
 * 
 * This class represents a sub container used to manage a single attribute of the actual business key tracker.
 *
 * 
 */
public class CustomBusinessKeyEntry {

	public final static int NO_DUPLICATES 				= 	1;
	public final static int NO_DUPLICATES_IF_NOT_NULL 	= 	2;
	
	private String attrName;
	private BformatAttr fmtAttr;
	private Long sequence;
	/**
	 * The only constructor always overwrites this NO_DUPLICATES default, even when it is passed
	 * null.
	 */
	private Long handling = new Long(NO_DUPLICATES);
	
	public CustomBusinessKeyEntry(BformatAttr fa, Long seq, Long handling) {
		this.fmtAttr = fa;
		// fa must be non-null. The name is copied once here and does not follow a later
		// setFormatAttr call.
		this.attrName = fa.getName();
		this.sequence = seq;		
		this.handling = handling;
	}
	
	public String getAttrName() {
		return attrName;
	}
	public void setAttrName(String value) {
		attrName = value;
	}
	public BformatAttr getFormatAttr() {
		return fmtAttr;
	}
	public void setFormatAttr(BformatAttr value) {
		fmtAttr = value;
	}
	public Long getSequence() {
		return sequence;
	}
	public void setSequence(Long value) {
		sequence = value;
	}
	public Long getHandling() {
		return handling;
	}
	public void setHandling(Long value) {
		handling = value;
	}
	
}
