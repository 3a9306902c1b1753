/*
 * Carries one pending-request row for the export: request header fields, the detail and item ids
 * with up to five primary-key values, and one attribute's pending and revert values, all as
 * nullable wrapper types. Every field starts null and is package-private, so code in the same
 * package can read or set it directly as well as through the accessors, which only store and
 * return values without checks or conversion.
 */
package com.mitevan.epim.shared.catalog.util;

import java.sql.Timestamp;

public class PendingRequestExportObj {
	
	/**
	 * Wrapper types let a missing column stay null instead of defaulting to 0, so callers must
	 * null-check before unboxing any of these.
	 */
	Long pendingRequestId = null;
	String requestName = null;
	Long createdBy = null;
	String createdByStr = null;
	Timestamp effectiveDate = null;
	Timestamp expireDate = null;
	Long requestType = null;
	Long approvalRequiredInd = null;
	Long requestStatus = null;
	Long pendingRequestDetailId = null;
	Long itemId = null;
	
	// primary keys
	String pkey1 = null;
	/**
	 * Any key slot that is never set stays null, so readers cannot assume all five are filled.
	 */
	String pkey2 = null;
	String pkey3 = null;
	String pkey4 = null;
	String pkey5 = null;

	/**
	 * The indicator and status fields take any Long; no range or set of allowed values is enforced
	 * here.
	 */
	Long approvalInd = null;
	Long appliedStatusCode = null;
	Long hasErrorInd = null;
	Long pendingRequestAttrId = null;
	Long formatAttrId = null;
	String attrName = null;
	/**
	 * The four value strings are stored independently; setting one never changes another.
	 */
	String pendingValue = null;
	String revertValue = null;
	String pendingValueAllLanguages = null;
	String revertValueAllLanguages = null;
	String calculation = null;
	Long typeCode = null;
	
	public Long getPendingRequestId() {
		return pendingRequestId;
	}

	public void setPendingRequestId(Long pendingRequestId) {
		this.pendingRequestId = pendingRequestId;
	}

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public String getCreatedByStr() {
		return createdByStr;
	}

	public void setCreatedByStr(String createdByStr) {
		this.createdByStr = createdByStr;
	}
	
	/**
	 * The setters keep the given Timestamp reference, and java.sql.Timestamp is mutable, so later
	 * changes to that object show through these getters.
	 */
	public Timestamp getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(Timestamp effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public Timestamp getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Timestamp expireDate) {
		this.expireDate = expireDate;
	}

	public Long getRequestType() {
		return requestType;
	}

	public void setRequestType(Long requestType) {
		this.requestType = requestType;
	}

	public Long getApprovalRequiredInd() {
		return approvalRequiredInd;
	}

	public void setApprovalRequiredInd(Long approvalRequiredInd) {
		this.approvalRequiredInd = approvalRequiredInd;
	}

	public Long getRequestStatus() {
		return requestStatus;
	}

	public void setRequestStatus(Long requestStatus) {
		this.requestStatus = requestStatus;
	}

	public Long getPendingRequestDetailId() {
		return pendingRequestDetailId;
	}

	public void setPendingRequestDetailId(Long pendingRequestDetailId) {
		this.pendingRequestDetailId = pendingRequestDetailId;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getPkey1() {
		return pkey1;
	}

	public void setPkey1(String pkey1) {
		this.pkey1 = pkey1;
	}

	public String getPkey2() {
		return pkey2;
	}

	public void setPkey2(String pkey2) {
		this.pkey2 = pkey2;
	}

	public String getPkey3() {
		return pkey3;
	}

	public void setPkey3(String pkey3) {
		this.pkey3 = pkey3;
	}

	public String getPkey4() {
		return pkey4;
	}

	public void setPkey4(String pkey4) {
		this.pkey4 = pkey4;
	}

	public String getPkey5() {
		return pkey5;
	}

	public void setPkey5(String pkey5) {
		this.pkey5 = pkey5;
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

	public Long getPendingRequestAttrId() {
		return pendingRequestAttrId;
	}

	public void setPendingRequestAttrId(Long pendingRequestAttrId) {
		this.pendingRequestAttrId = pendingRequestAttrId;
	}

	public Long getFormatAttrId() {
		return formatAttrId;
	}

	public void setFormatAttrId(Long formatAttrId) {
		this.formatAttrId = formatAttrId;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getPendingValue() {
		return pendingValue;
	}

	public void setPendingValue(String pendingValue) {
		this.pendingValue = pendingValue;
	}

	public String getRevertValue() {
		return revertValue;
	}

	public void setRevertValue(String revertValue) {
		this.revertValue = revertValue;
	}

	public String getCalculation() {
		return calculation;
	}

	public void setCalculation(String calculation) {
		this.calculation = calculation;
	}

	public String getPendingValueAllLanguages() {
		return pendingValueAllLanguages;
	}

	/**
	 * Despite its parameter name, this writes only pendingValueAllLanguages; pendingValue is left
	 * unchanged.
	 */
	public void setPendingValueAllLanguages(String pendingValue) {
		this.pendingValueAllLanguages = pendingValue;
	}

	public String getRevertValueAllLanguages() {
		return revertValueAllLanguages;
	}

	/**
	 * Likewise writes only revertValueAllLanguages, leaving revertValue as it was.
	 */
	public void setRevertValueAllLanguages(String revertValue) {
		this.revertValueAllLanguages = revertValue;
	}

	public Long getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(Long typeCode) {
		this.typeCode = typeCode;
	}

}
