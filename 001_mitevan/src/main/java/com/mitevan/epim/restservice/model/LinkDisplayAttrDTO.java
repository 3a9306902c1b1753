package com.mitevan.epim.restservice.model;

/**
 * Wrapper class to store the display attribute information of a link
 */
public class LinkDisplayAttrDTO {

	 /**
	  * attributeId and property are set separately, and nothing here keeps property matching
	  * attributeId. Code that fills one must fill the other if readers rely on both.
	  */
	 private Long linkDisplayAttrId;  
	 
	 /**
	  * Both nested link ids default to null. Nothing here requires either of them or ties them to
	  * linkId.
	  */
	 private Long nestedParentLinkId; 
	 private Long nestedChildLinkId;
	 private Long attributeId;  
	 private PropertyDTO property;
	 private Long linkId;  
	 /**
	  * seqNum is only stored; ordering the display attributes by it is left to whoever reads them.
	  */
	 private Long seqNum;  
	 private Long displayWidth;  
	 private Long itemStateColumn;
	/**
	 * @return the property
	 */
	public PropertyDTO getProperty() {
		return property;
	}
	/**
	 * @param property the property to set
	 */
	public void setProperty(PropertyDTO property) {
		this.property = property;
	}
	/**
	 * @return the linkDisplayAttrId
	 */
	public Long getLinkDisplayAttrId() {
		return linkDisplayAttrId;
	}
	/**
	 * @param linkDisplayAttrId the linkDisplayAttrId to set
	 */
	public void setLinkDisplayAttrId(Long linkDisplayAttrId) {
		this.linkDisplayAttrId = linkDisplayAttrId;
	}
	/**
	 * @return the nestedParentLinkId
	 */
	public Long getNestedParentLinkId() {
		return nestedParentLinkId;
	}
	/**
	 * @param nestedParentLinkId the nestedParentLinkId to set
	 */
	public void setNestedParentLinkId(Long nestedParentLinkId) {
		this.nestedParentLinkId = nestedParentLinkId;
	}
	/**
	 * @return the nestedChildLinkId
	 */
	public Long getNestedChildLinkId() {
		return nestedChildLinkId;
	}
	/**
	 * @param nestedChildLinkId the nestedChildLinkId to set
	 */
	public void setNestedChildLinkId(Long nestedChildLinkId) {
		this.nestedChildLinkId = nestedChildLinkId;
	}
	/**
	 * @return the attributeId
	 */
	public Long getAttributeId() {
		return attributeId;
	}
	/**
	 * @param attributeId the attributeId to set
	 */
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	/**
	 * @return the linkId
	 */
	public Long getLinkId() {
		return linkId;
	}
	/**
	 * @param linkId the linkId to set
	 */
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}
	/**
	 * @return the seqNum
	 */
	public Long getSeqNum() {
		return seqNum;
	}
	/**
	 * @param seqNum the seqNum to set
	 */
	public void setSeqNum(Long seqNum) {
		this.seqNum = seqNum;
	}
	/**
	 * @return the displayWidth
	 */
	public Long getDisplayWidth() {
		return displayWidth;
	}
	/**
	 * @param displayWidth the displayWidth to set
	 */
	public void setDisplayWidth(Long displayWidth) {
		this.displayWidth = displayWidth;
	}
	/**
	 * @return the itemStateColumn
	 */
	public Long getItemStateColumn() {
		return itemStateColumn;
	}
	/**
	 * @param itemStateColumn the itemStateColumn to set
	 */
	public void setItemStateColumn(Long itemStateColumn) {
		this.itemStateColumn = itemStateColumn;
	}
}
