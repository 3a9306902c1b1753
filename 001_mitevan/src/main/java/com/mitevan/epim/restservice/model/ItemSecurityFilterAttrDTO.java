package com.mitevan.epim.restservice.model;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID. Every field declared here is a String or a Long.
 */
public class ItemSecurityFilterAttrDTO extends BaseDTO implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = -8669261424467480917L;
	
	/**
	 * The attribute id is a String, while itemSecFilterId and linkRelationshipId are Long.
	 * Comparisons between them need an explicit conversion.
	 */
	private String itemSecFilterAttrId;
	private Long itemSecFilterId;
	private Long bformatAttrId;
	private Long searchTypeCode;
	private Long synonymInd;
	/**
	 * value and value2 are kept as text whatever the attribute's type. Converting them is left to
	 * callers.
	 */
	private String value;
	private String value2;
	private Long itemStateColumn;
	private Long dynamicInd;
	/**
	 * The value is only stored; nothing here orders attributes by sequenceNum.
	 */
	private Long sequenceNum;
	private Long linkRelationshipId;

	/**
	 * @return the itemSecFilterAttrId
	 */
	public String getItemSecFilterAttrId() {
		return itemSecFilterAttrId;
	}
	/**
	 * @param itemSecFilterAttrId the itemSecFilterAttrId to set
	 */
	public void setItemSecFilterAttrId(String itemSecFilterAttrId) {
		this.itemSecFilterAttrId = itemSecFilterAttrId;
	}
	/**
	 * @return the itemSecFilterId
	 */
	public Long getItemSecFilterId() {
		return itemSecFilterId;
	}
	/**
	 * @param itemSecFilterId the itemSecFilterId to set
	 */
	public void setItemSecFilterId(Long itemSecFilterId) {
		this.itemSecFilterId = itemSecFilterId;
	}
	/**
	 * @return the bformatAttrId
	 */
	public Long getBformatAttrId() {
		return bformatAttrId;
	}
	/**
	 * @param bformatAttrId the bformatAttrId to set
	 */
	public void setBformatAttrId(Long bformatAttrId) {
		this.bformatAttrId = bformatAttrId;
	}
	/**
	 * @return the searchTypeCode
	 */
	public Long getSearchTypeCode() {
		return searchTypeCode;
	}
	/**
	 * @param searchTypeCode the searchTypeCode to set
	 */
	public void setSearchTypeCode(Long searchTypeCode) {
		this.searchTypeCode = searchTypeCode;
	}
	/**
	 * @return the synonymInd
	 */
	public Long getSynonymInd() {
		return synonymInd;
	}
	/**
	 * @param synonymInd the synonymInd to set
	 */
	public void setSynonymInd(Long synonymInd) {
		this.synonymInd = synonymInd;
	}
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}
	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * @return the value2
	 */
	public String getValue2() {
		return value2;
	}
	/**
	 * @param value2 the value2 to set
	 */
	public void setValue2(String value2) {
		this.value2 = value2;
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
	/**
	 * @return the dynamicInd
	 */
	public Long getDynamicInd() {
		return dynamicInd;
	}
	/**
	 * @param dynamicInd the dynamicInd to set
	 */
	public void setDynamicInd(Long dynamicInd) {
		this.dynamicInd = dynamicInd;
	}
	/**
	 * @return the sequenceNum
	 */
	public Long getSequenceNum() {
		return sequenceNum;
	}
	/**
	 * @param sequenceNum the sequenceNum to set
	 */
	public void setSequenceNum(Long sequenceNum) {
		this.sequenceNum = sequenceNum;
	}
	/**
	 * @return the linkRelationshipId
	 */
	public Long getLinkRelationshipId() {
		return linkRelationshipId;
	}
	/**
	 * @param linkRelationshipId the linkRelationshipId to set
	 */
	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}

	/**
	 * Built by hand, unlike the reflection-based DTOs, so a new field appears here only if it is
	 * added to this string. bformatAttrId is printed under the label bformatAttr.
	 */
	@Override
	public String toString() {
		return "ItemSecurityFilterAttrDTO ["
				+ "itemSecFilterAttrId=" + itemSecFilterAttrId
				+ ", itemSecFilterId=" + itemSecFilterId
				+ ", bformatAttr=" + bformatAttrId
				+ ", searchTypeCode=" + searchTypeCode
				+ ", synonymInd=" + synonymInd
				+ ", value=" + value
				+ ", value2=" + value2 
				+ ", itemStateColumn=" + itemStateColumn
				+ ", dynamicInd=" + dynamicInd
				+ ", sequenceNum=" + sequenceNum
				+ ", linkRelationshipId=" + linkRelationshipId
				+ "]";
	}
}
