package com.mitevan.epim.restservice.model;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Stores an operation available on a link
 */
public class LinkOperationDTO {

	private String operationName;
	private Long operationInd;
	/**
	 * Starts as false rather than null, but setForChildRepo accepts null, so readers that unbox it
	 * must still guard.
	 */
	private Boolean forChildRepo = false;
	private String operationDisplayName;
	
	@Override
	public String toString() {
		// The reflection-based output lists every field, including ones added later, without
		// changes here.
		return ToStringBuilder.reflectionToString(this);
	}
	/**
	 * @return the forChildRepo
	 */
	public Boolean getForChildRepo() {
		return forChildRepo;
	}
	/**
	 * @param forChildRepo the forChildRepo to set
	 */
	public void setForChildRepo(Boolean forChildRepo) {
		this.forChildRepo = forChildRepo;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	public Long getOperationInd() {
		return operationInd;
	}
	public void setOperationInd(Long operationInd) {
		this.operationInd = operationInd;
	}
	/**
	 * @return the operationDisplayName
	 */
	public String getOperationDisplayName() {
		return operationDisplayName;
	}
	/**
	 * @param operationDisplayName the operationDisplayName to set
	 */
	public void setOperationDisplayName(String operationDisplayName) {
		this.operationDisplayName = operationDisplayName;
	}
}
