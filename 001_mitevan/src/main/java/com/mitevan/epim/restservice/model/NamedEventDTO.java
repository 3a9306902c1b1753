/*
 * Represents a named event as a REST resource. It holds the name, description, status and approval
 * indicators, effective, expiration, creation and last-update times, and creator and updater ids.
 * It also holds two maps keyed by attribute id, one for values and one for revert values.
 * Extending ResourceSupport lets controllers attach hypermedia links before returning it. The four
 * date-time fields pass through JsonDateSerializer and JsonDateDeserializer when converted to and
 * from JSON. Each map has a whole-map getter and setter plus overloads that read or write one
 * attribute's entry.
 */
package com.mitevan.epim.restservice.model;

import com.mitevan.epim.restservice.JsonDateDeserializer;
import com.mitevan.epim.restservice.JsonDateSerializer;
import com.mitevan.epim.shared.util.OrderedHashMap;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

import org.springframework.hateoas.ResourceSupport;

public class NamedEventDTO extends ResourceSupport {

	private String name = null;
	private String description;
	private Long hasErrorInd = null;
	private Long appliedStatusCode = null;
	private Long approvalInd = null;
	/**
	 * This annotation pair routes the field through the project's own JSON date converters instead
	 * of Jackson's default LocalDateTime handling; the same pair repeats on each date-time field.
	 */
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime effectiveDate =  null;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime expirationDate = null;
	private Long requestStatus = null;
	private Long approvalRequiredInd = null;
	private Long requestType = null;
	private Long lastUpdateBy = null;
	private Long createdBy = null;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime creationDatetime;
	@JsonDeserialize(using = JsonDateDeserializer.class)
	@JsonSerialize(using = JsonDateSerializer.class)
	private LocalDateTime lastUpdateDatetime;
	private String externalSessionInfo = null;
	private Long namedEventId =  null;
	/**
	 * Both maps start empty rather than null, so the single-entry overloads work on a freshly
	 * built DTO without any setup.
	 */
	private OrderedHashMap<Long, String> valMap = new OrderedHashMap<> ();
	private OrderedHashMap<Long, String> revertMap = new OrderedHashMap<>();
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public LocalDateTime getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(LocalDateTime lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public Long getHasErrorInd() {
		return hasErrorInd;
	}
	public void setHasErrorInd(Long hasErrorInd) {
		this.hasErrorInd = hasErrorInd;
	}
	public Long getAppliedStatusCode() {
		return appliedStatusCode;
	}
	public void setAppliedStatusCode(Long appliedStatusCode) {
		this.appliedStatusCode = appliedStatusCode;
	}
	public Long getApprovalInd() {
		return approvalInd;
	}
	public void setApprovalInd(Long approvalInd) {
		this.approvalInd = approvalInd;
	}
	public Long getRequestStatus() {
		return requestStatus;
	}
	public void setRequestStatus(Long requestStatus) {
		this.requestStatus = requestStatus;
	}
	public Long getApprovalRequiredInd() {
		return approvalRequiredInd;
	}
	public void setApprovalRequiredInd(Long approvalRequiredInd) {
		this.approvalRequiredInd = approvalRequiredInd;
	}
	public Long getRequestType() {
		return requestType;
	}
	public void setRequestType(Long requestType) {
		this.requestType = requestType;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	
	public LocalDateTime getEffectiveDate() {
		return effectiveDate;
	}
	public void setEffectiveDate(LocalDateTime effectiveDate) {
		this.effectiveDate = effectiveDate;
	}
	public LocalDateTime getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(LocalDateTime expirationDate) {
		this.expirationDate = expirationDate;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	
	public LocalDateTime getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(LocalDateTime creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public String getExternalSessionInfo() {
		return externalSessionInfo;
	}
	public void setExternalSessionInfo(String externalSessionInfo) {
		this.externalSessionInfo = externalSessionInfo;
	}
	public Long getNamedEventId() {
		return namedEventId;
	}
	public void setNamedEventId(Long namedEventId) {
		this.namedEventId = namedEventId;
	}
	public OrderedHashMap<Long, String> getValMap() {
		return valMap;
	}
	/**
	 * Single-attribute read from valMap, keyed by attribute id.
	 */
	public String getValMap(Long attrId) {
		return valMap.get(attrId);
	}
	/**
	 * Replaces the map reference, not its contents, so later single-entry puts write into the very
	 * map the caller passed in, and the caller sees those changes.
	 */
	public void setValMap(OrderedHashMap<Long, String> valMap) {
		this.valMap = valMap;
	}
	/**
	 * Puts one attribute's value into the current valMap. Despite the setter name, it never
	 * replaces the map itself.
	 */
	public void setValMap(Long attrId, String val) {
		valMap.put(attrId, val);
	}
	public OrderedHashMap<Long, String> getRevertMap() {
		return revertMap;
	}
	/**
	 * Single-attribute read from revertMap, keyed by attribute id.
	 */
	public String getRevertMap(Long attrId) {
		return revertMap.get(attrId);
	}
	/**
	 * Same reference behavior as setValMap: the passed map becomes the one that later single-entry
	 * puts write into.
	 */
	public void setRevertMap(OrderedHashMap<Long, String> revertMap) {
		this.revertMap = revertMap;
	}
	/**
	 * Puts one attribute's revert value into the current revertMap, leaving the map reference
	 * unchanged.
	 */
	public void setRevertMap(Long attrId, String revert) {
		this.revertMap.put(attrId, revert);
	}
	
}
