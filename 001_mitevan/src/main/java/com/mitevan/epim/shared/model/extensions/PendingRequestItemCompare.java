/*
 * Pairs a repository item with one pending request detail, and holds the list of per-attribute
 * compare values and an applied status code for that pair. It is a plain holder, and its three
 * constructors differ in how the value list starts.
 */
package com.mitevan.epim.shared.model.extensions;

import com.mitevan.epim.shared.model.BpendingRequestDetail;

import java.util.ArrayList;

public class PendingRequestItemCompare {
	
	private CustomRepositoryItem customRepItem;
	private BpendingRequestDetail pendingRequestDetail;
	private ArrayList<PendingRequestItemCompareValue> compareValueList;
	private Long appliedStatusCode;
	
	/**
	 * Leaves every field null, including the value list, so a list has to be set before values can
	 * be added to it.
	 */
	public PendingRequestItemCompare(){
		this.customRepItem = null;
		this.pendingRequestDetail = null;	
		this.compareValueList = null;
		this.appliedStatusCode = null;
	}
	
	/**
	 * Starts with a new empty value list and no status code.
	 */
	public PendingRequestItemCompare(CustomRepositoryItem item, BpendingRequestDetail pRequestDetail){
		this.customRepItem = item;
		this.pendingRequestDetail = pRequestDetail;	
		this.appliedStatusCode = null;
		compareValueList = new ArrayList<PendingRequestItemCompareValue>();
	}
		
	/**
	 * Keeps the given list reference itself, so later changes made through that list also show
	 * here.
	 */
	public PendingRequestItemCompare(CustomRepositoryItem item, BpendingRequestDetail pRequestDetail, Long appliedStatusCode, ArrayList<PendingRequestItemCompareValue> valueList){
		this.customRepItem = item;
		this.pendingRequestDetail = pRequestDetail;
		this.compareValueList = valueList;
		this.appliedStatusCode = appliedStatusCode;
	}
	
	public CustomRepositoryItem getCustomRepositoryItem(){		
		return this.customRepItem;
	}
	
	public void setCustomRepositoryItem(CustomRepositoryItem item){
		this.customRepItem = item;
	}
	
	public BpendingRequestDetail getPendingRequest(){		
		return this.pendingRequestDetail;
	}
	
	public void setPendingRequest(BpendingRequestDetail pRequestDetail){
		this.pendingRequestDetail = pRequestDetail;
	}

	public ArrayList<PendingRequestItemCompareValue> getCompareValueList(){
		return this.compareValueList;
	}
	
	public void setCompareValueList(ArrayList<PendingRequestItemCompareValue> value){
		this.compareValueList = value;
	}
	
	public Long getAppliedStatusCode() {
		return appliedStatusCode;
	}

	public void setAppliedStatusCode(Long appliedStatusCode) {
		this.appliedStatusCode = appliedStatusCode;
	}
}
