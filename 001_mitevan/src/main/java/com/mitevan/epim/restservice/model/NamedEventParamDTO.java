/*
 * Collects the query parameters for listing named events. These are repository and saved-set
 * scope, status and error filters, from/to bounds for effective, expiration and last-update dates,
 * and a user filter. They also cover a single attribute search (attribute, operator, value), the
 * attribute ids to show as columns, sort field and direction, an item id string and paging.
 * @ApiModel marks it for Swagger documentation. Dates arrive as raw strings, so the consumer
 * parses them; this class neither parses nor validates anything.
 */
package com.mitevan.epim.restservice.model;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;

import org.apache.commons.lang.builder.ToStringBuilder;

@ApiModel
public class NamedEventParamDTO {
	private Long repositoryId;
	private Long savedSetId;
	private Long status;
	private Long hasErrorInd;
	private String effectiveFromDate;
	private String effectiveToDate;
	private String expirationFromDate;
	private String expirationToDate;
	private Long who ;
	private String lastUpdatedFromDate;
	private String lastUpdatedToDate;
	private Long searchAttributeId; 
	private Long searchOper ;
	private String searchValue;
	private ArrayList<Long> HeaderAttributeIdList;
	private String sortBy;
	/**
	 * The boolean field is named isAscending, so its accessors are isAscending and setAscending,
	 * and bean tools expose the property as ascending.
	 */
	private boolean isAscending;
	private Long AttributeId;
	private String itemIdStr;
	/**
	 * Paging fields are primitives, so an unset page or page size reads as 0, never null.
	 */
	private int page;
	private int pageSize;
	
	/**
	 * reflectionToString lists every field, including date bounds and search value, which makes
	 * one call enough to log a request's full filter set.
	 */
	public String toString(){
		return ToStringBuilder.reflectionToString(this);
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public Long getSavedSetId() {
		return savedSetId;
	}
	public void setSavedSetId(Long savedSetId) {
		this.savedSetId = savedSetId;
	}
	public Long getStatus() {
		return status;
	}
	public void setStatus(Long status) {
		this.status = status;
	}
	public Long getHasErrorInd() {
		return hasErrorInd;
	}
	public void setHasErrorInd(Long hasErrorInd) {
		this.hasErrorInd = hasErrorInd;
	}
	public Long getWho() {
		return who;
	}
	public void setWho(Long who) {
		this.who = who;
	}
	public String getEffectiveFromDate() {
		return effectiveFromDate;
	}
	public void setEffectiveFromDate(String effectiveFromDate) {
		this.effectiveFromDate = effectiveFromDate;
	}
	public String getEffectiveToDate() {
		return effectiveToDate;
	}
	public void setEffectiveToDate(String effectiveToDate) {
		this.effectiveToDate = effectiveToDate;
	}
	public String getExpirationFromDate() {
		return expirationFromDate;
	}
	public void setExpirationFromDate(String expirationFromDate) {
		this.expirationFromDate = expirationFromDate;
	}
	public String getExpirationToDate() {
		return expirationToDate;
	}
	public void setExpirationToDate(String expirationToDate) {
		this.expirationToDate = expirationToDate;
	}
	public String getLastUpdatedFromDate() {
		return lastUpdatedFromDate;
	}
	public void setLastUpdatedFromDate(String lastUpdatedFromDate) {
		this.lastUpdatedFromDate = lastUpdatedFromDate;
	}
	public String getLastUpdatedToDate() {
		return lastUpdatedToDate;
	}
	public void setLastUpdatedToDate(String lastUpdatedToDate) {
		this.lastUpdatedToDate = lastUpdatedToDate;
	}
	public Long getSearchAttributeId() {
		return searchAttributeId;
	}
	public void setSearchAttributeId(Long searchAttributeId) {
		this.searchAttributeId = searchAttributeId;
	}
	public Long getSearchOper() {
		return searchOper;
	}
	public void setSearchOper(Long searchOper) {
		this.searchOper = searchOper;
	}
	public String getSearchValue() {
		return searchValue;
	}
	public void setSearchValue(String searchValue) {
		this.searchValue = searchValue;
	}
	public Long getAttributeId() {
		return AttributeId;
	}
	/**
	 * Assigns without this because the field is spelled AttributeId with a capital letter and so
	 * does not clash with the lowercase parameter.
	 */
	public void setAttributeId(Long attributeId) {
		AttributeId = attributeId;
	}
	public String getItemIdStr() {
		return itemIdStr;
	}
	public void setItemIdStr(String itemIdStr) {
		this.itemIdStr = itemIdStr;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public String getSortBy() {
		return sortBy;
	}
	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}
	public boolean isAscending() {
		return isAscending;
	}
	public void setAscending(boolean isAscending) {
		this.isAscending = isAscending;
	}
	public ArrayList<Long> getHeaderAttributeIdList() {
		return HeaderAttributeIdList;
	}
	/**
	 * Stores the caller's list itself, so later changes to that list show through the getter.
	 */
	public void setHeaderAttributeIdList(ArrayList<Long> headerAttributeIdList) {
		HeaderAttributeIdList = headerAttributeIdList;
	}
}
