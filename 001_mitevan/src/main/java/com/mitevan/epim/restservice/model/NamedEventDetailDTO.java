/*
 * Links one item to a named event as a REST resource. It holds the detail row id, the parent
 * NamedEventDTO, the item id, per-item approval, applied-status and error indicators, and the list
 * of attribute changes for that item. Extending ResourceSupport lets controllers add hypermedia
 * links.
 */
package com.mitevan.epim.restservice.model;

import java.util.List;

import org.springframework.hateoas.ResourceSupport;

public class NamedEventDetailDTO extends ResourceSupport{
	
	private Long namedEventDetailId;
	/**
	 * Public constant naming the attribute-list property. The static getter at the end returns
	 * this same string for callers that prefer a method.
	 */
	public static final String ATTRIBUTE_bpendingRequest = "bpendingRequest";
	private NamedEventDTO namedEvent;
	private Long itemId;
	private Long approvalInd;
	private Long appliedStatusCode;
	private Long hasErrorInd;
	/**
	 * Null until set; each entry is one NamedEventAttrDTO change for this detail's item.
	 */
	private List<NamedEventAttrDTO> bpendingRequestAttrs;
	
	public Long getNamedEventDetailId() {
		return namedEventDetailId;
	}
	public void setNamedEventDetailId(Long namedEventDetailId) {
		this.namedEventDetailId = namedEventDetailId;
	}
	public NamedEventDTO getNamedEvent() {
		return namedEvent;
	}
	public void setNamedEvent(NamedEventDTO namedEvent) {
		this.namedEvent = namedEvent;
	}
	public Long getItemId() {
		return itemId;
	}
	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}
	public Long getApprovalInd() {
		return approvalInd;
	}
	public void setApprovalInd(Long approvalInd) {
		this.approvalInd = approvalInd;
	}
	public Long getAppliedStatusCode() {
		return appliedStatusCode;
	}
	public void setAppliedStatusCode(Long appliedStatusCode) {
		this.appliedStatusCode = appliedStatusCode;
	}
	public Long getHasErrorInd() {
		return hasErrorInd;
	}
	public void setHasErrorInd(Long hasErrorInd) {
		this.hasErrorInd = hasErrorInd;
	}
	public List<NamedEventAttrDTO> getBpendingRequestAttrs() {
		return bpendingRequestAttrs;
	}
	public void setBpendingRequestAttrs(List<NamedEventAttrDTO> bpendingRequestAttrs) {
		this.bpendingRequestAttrs = bpendingRequestAttrs;
	}
	public static String getAttributeBpendingrequest() {
		return ATTRIBUTE_bpendingRequest;
	}
	
	

}
