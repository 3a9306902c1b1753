/*
 * Groups a tradingPartnerId, name and identification with a gtinPrefix and a startingSeqNum.
 */
package com.mitevan.epim.restservice.model;

public class RepositorySequenceDTO extends BaseDTO {

	private Long tradingPartnerId;
	private String name;
	private String identification;
	/**
	 * This is kept as a String rather than a number, so leading zeros survive. Nothing here checks
	 * its length or its characters.
	 */
	private String gtinPrefix;
	/**
	 * This is a boxed Long, so it is null when not supplied.
	 */
	private Long startingSeqNum;

	public Long getTradingPartnerId() {
		return tradingPartnerId;
	}
	public void setTradingPartnerId(Long tradingPartnerId) {
		this.tradingPartnerId = tradingPartnerId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdentification() {
		return identification;
	}
	public void setIdentification(String identification) {
		this.identification = identification;
	}
	public String getGtinPrefix() {
		return gtinPrefix;
	}
	public void setGtinPrefix(String gtinPrefix) {
		this.gtinPrefix = gtinPrefix;
	}
	public Long getStartingSeqNum() {
		return startingSeqNum;
	}
	public void setStartingSeqNum(Long startingSeqNum) {
		this.startingSeqNum = startingSeqNum;
	}
}
