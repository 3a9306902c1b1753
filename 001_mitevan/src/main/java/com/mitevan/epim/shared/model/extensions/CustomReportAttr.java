package com.mitevan.epim.shared.model.extensions;

/**
 * Custom report class object
 * 
 */
public class CustomReportAttr
{
	/**
	 * Both ids stay null under the no-argument constructor. The two-argument constructor stores
	 * either one as given, null included.
	 */
	private Long formatAttrId = null;
	private Long linkRelationshipId = null;

	public CustomReportAttr() {
		super();
	}

	
	/**
	 * 
	 * @param formatAttrId
	 * @param linkRelationshipId
	 */
	public CustomReportAttr(Long formatAttrId, Long linkRelationshipId) {
		super();
		this.formatAttrId = formatAttrId;
		this.linkRelationshipId = linkRelationshipId;
	}


	/**
	 * @return the formatAttrId
	 */
	public Long getFormatAttrId() {
		return formatAttrId;
	}
	/**
	 * @param formatAttrId the formatAttrId to set
	 */
	public void setFormatAttrId(Long formatAttrId) {
		this.formatAttrId = formatAttrId;
	}
	/**
	 * @return the linkRelationshipId
	 */
	public Long getLinkRelationshipId() {
		return this.linkRelationshipId;
	}
	/**
	 * @param linkRelationshipId the linkRelationshipId to set
	 */
	public void setLinkRelationshipId(Long linkRelationshipId) {
		this.linkRelationshipId = linkRelationshipId;
	}
	
	
}
