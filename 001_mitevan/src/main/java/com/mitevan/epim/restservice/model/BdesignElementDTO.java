/*
 * Plain bean holding one design element's ids, type, name, description, sequence number, repeat
 * and icon limits and output indicator, with a getter and setter for each and a fixed entity name.
 */
package com.mitevan.epim.restservice.model;

public class BdesignElementDTO {
	/**
	 * Static label returned by getEntityName; it is the same for every instance and belongs to the
	 * class, not to any one element.
	 */
	public static final String ENTITY_NAME = "BdesignElement";

	/**
	 * Every numeric field is a Long wrapper, so each starts as null and null stays distinct from
	 * zero.
	 */
	private Long     designElementId;           
	private Long     bstyleMapId;               
	private String      elementType;               
	private String      elementName;               
	private String      elementDescription;        
	private Long     elementSeqNum;    
	/**
	 * No range check is made on either limit; any Long, including null or a negative value, is
	 * stored as given.
	 */
	private Long     maxRepeatCount;
	private Long     maxIconCount;
	/**
	 * Indicator kept as a Long rather than a boolean; this class does not restrict it to
	 * particular values.
	 */
	private Long     removeFromOutputInd;
	public Long getDesignElementId() {
		return designElementId;
	}
	public void setDesignElementId(Long designElementId) {
		this.designElementId = designElementId;
	}
	public Long getBstyleMapId() {
		return bstyleMapId;
	}
	public void setBstyleMapId(Long bstyleMapId) {
		this.bstyleMapId = bstyleMapId;
	}
	public String getElementType() {
		return elementType;
	}
	public void setElementType(String elementType) {
		this.elementType = elementType;
	}
	public String getElementName() {
		return elementName;
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	public String getElementDescription() {
		return elementDescription;
	}
	public void setElementDescription(String elementDescription) {
		this.elementDescription = elementDescription;
	}
	public Long getElementSeqNum() {
		return elementSeqNum;
	}
	public void setElementSeqNum(Long elementSeqNum) {
		this.elementSeqNum = elementSeqNum;
	}
	public Long getMaxRepeatCount() {
		return maxRepeatCount;
	}
	public void setMaxRepeatCount(Long maxRepeatCount) {
		this.maxRepeatCount = maxRepeatCount;
	}
	public Long getMaxIconCount() {
		return maxIconCount;
	}
	public void setMaxIconCount(Long maxIconCount) {
		this.maxIconCount = maxIconCount;
	}
	public Long getRemoveFromOutputInd() {
		return removeFromOutputInd;
	}
	public void setRemoveFromOutputInd(Long removeFromOutputInd) {
		this.removeFromOutputInd = removeFromOutputInd;
	}
	/**
	 * Static accessor for ENTITY_NAME, callable without an instance.
	 */
	public static String getEntityName() {
		return ENTITY_NAME;
	}
	
	

}
