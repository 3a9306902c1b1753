/*
 * Holds an attribute id, a link id and a sequence number; extending ResourceSupport lets
 * hypermedia links be added to it before it is returned.
 */
package com.mitevan.epim.restservice.model;

import org.springframework.hateoas.ResourceSupport;

public class SummaryAttrDTO extends ResourceSupport 
{
	private Long attributeId;
	private Long linkId;
	private Long seqNum;

	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public Long getLinkId() {
		return linkId;
	}
	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}
	public Long getSeqNum() {
		return seqNum;
	}
	public void setSeqNum(Long seqNum) {
		this.seqNum = seqNum;
	}	
}
