/*
 * Holds one data-mapping record as plain mutable state. It carries ids, name and description, SQL
 * text, where and order-by clauses, audit timestamps and user ids, and Long indicator values, plus
 * three child lists of column, projection-source and sync-option DTOs. Every accessor reads or
 * writes its field directly, with no validation, copying or derived values, so any call order
 * works and a getter returns exactly what was last set. Nothing here synchronizes access, so an
 * instance shared between threads needs outside coordination.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;
import java.util.List;

public class DataMappingDTO {
	/**
	 * Unlike the other fields, this name starts with a capital letter. Its accessors are
	 * getDataSourceMappingId and setDataSourceMappingId, so bean introspection still sees the
	 * property as dataSourceMappingId.
	 */
	private Long DataSourceMappingId;
	private Long repositoryId;
	private String fqname;
	private String name;
	private String description;
	private String sqlString;
	private String viewTypeCode;
	/**
	 * Indicator values are boxed Long rather than boolean, so each is null until set. The class
	 * enforces no allowed range, so readers must handle null and any number themselves.
	 */
	private Long primaryViewInd;
	/**
	 * Timestamps are stored and returned as the same mutable java.sql.Timestamp object, so
	 * changing one obtained from a getter also changes this DTO.
	 */
	private java.sql.Timestamp creationDatetime;
	private Long createdBy;
	private java.sql.Timestamp lastUpdateDatetime;
	private Long lastUpdateBy;
	private Long validInd;
	private Long allRowsInd;
	private String whereClause;
	private String orderByClause;
	private String whereComment;
	private Long addItemsInd;
	private Long deleteItemsInd;
	private Long updateItemsInd;
	private Long itemSyncRequiredInd;
	private Long deleteAfterSyncInd;
	
	/**
	 * Each child list starts as an empty ArrayList with capacity 0, so a fresh DTO returns an
	 * empty list rather than null. A setter can still replace it with null.
	 */
	private List<DataMappingColumnDTO> dataMappingColumnList = new ArrayList<DataMappingColumnDTO>(0);
	private List<ProjectionSourceDTO> projectionSourceList = new ArrayList<ProjectionSourceDTO>(0);
	private List<SyncOptionAttrDTO> syncOptionAttrList = new ArrayList<SyncOptionAttrDTO>(0);
	
	public Long getDataSourceMappingId() {
		return DataSourceMappingId;
	}
	public void setDataSourceMappingId(Long dataSourceMappingId) {
		// The bare name on the left resolves to the field because the parameter differs only in
		// the case of its first letter.
		DataSourceMappingId = dataSourceMappingId;
	}
	public Long getRepositoryId() {
		return repositoryId;
	}
	public void setRepositoryId(Long repositoryId) {
		this.repositoryId = repositoryId;
	}
	public String getFqname() {
		return fqname;
	}
	public void setFqname(String fqname) {
		this.fqname = fqname;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getSqlString() {
		return sqlString;
	}
	public void setSqlString(String sqlString) {
		this.sqlString = sqlString;
	}
	public String getViewTypeCode() {
		return viewTypeCode;
	}
	public void setViewTypeCode(String viewTypeCode) {
		this.viewTypeCode = viewTypeCode;
	}
	public Long getPrimaryViewInd() {
		return primaryViewInd;
	}
	public void setPrimaryViewInd(Long primaryViewInd) {
		this.primaryViewInd = primaryViewInd;
	}
	public java.sql.Timestamp getCreationDatetime() {
		return creationDatetime;
	}
	public void setCreationDatetime(java.sql.Timestamp creationDatetime) {
		this.creationDatetime = creationDatetime;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}
	public java.sql.Timestamp getLastUpdateDatetime() {
		return lastUpdateDatetime;
	}
	public void setLastUpdateDatetime(java.sql.Timestamp lastUpdateDatetime) {
		this.lastUpdateDatetime = lastUpdateDatetime;
	}
	public Long getLastUpdateBy() {
		return lastUpdateBy;
	}
	public void setLastUpdateBy(Long lastUpdateBy) {
		this.lastUpdateBy = lastUpdateBy;
	}
	public Long getValidInd() {
		return validInd;
	}
	public void setValidInd(Long validInd) {
		this.validInd = validInd;
	}
	public Long getAllRowsInd() {
		return allRowsInd;
	}
	public void setAllRowsInd(Long allRowsInd) {
		this.allRowsInd = allRowsInd;
	}
	public String getWhereClause() {
		return whereClause;
	}
	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}
	public String getOrderByClause() {
		return orderByClause;
	}
	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}
	public String getWhereComment() {
		return whereComment;
	}
	public void setWhereComment(String whereComment) {
		this.whereComment = whereComment;
	}
	public Long getAddItemsInd() {
		return addItemsInd;
	}
	public void setAddItemsInd(Long addItemsInd) {
		this.addItemsInd = addItemsInd;
	}
	public Long getDeleteItemsInd() {
		return deleteItemsInd;
	}
	public void setDeleteItemsInd(Long deleteItemsInd) {
		this.deleteItemsInd = deleteItemsInd;
	}
	public Long getUpdateItemsInd() {
		return updateItemsInd;
	}
	public void setUpdateItemsInd(Long updateItemsInd) {
		this.updateItemsInd = updateItemsInd;
	}
	public Long getItemSyncRequiredInd() {
		return itemSyncRequiredInd;
	}
	public void setItemSyncRequiredInd(Long itemSyncRequiredInd) {
		this.itemSyncRequiredInd = itemSyncRequiredInd;
	}
	public Long getDeleteAfterSyncInd() {
		return deleteAfterSyncInd;
	}
	public void setDeleteAfterSyncInd(Long deleteAfterSyncInd) {
		this.deleteAfterSyncInd = deleteAfterSyncInd;
	}
	/**
	 * Returns the live list, not a copy, so adding or removing elements through the result edits
	 * this DTO's own children.
	 */
	public List<DataMappingColumnDTO> getDataMappingColumnList() {
		return dataMappingColumnList;
	}
	/**
	 * Stores the given reference as-is. Passing null makes the getter return null afterwards, and
	 * later changes to the caller's list show through here.
	 */
	public void setDataMappingColumnList(List<DataMappingColumnDTO> dataMappingColumnList) {
		this.dataMappingColumnList = dataMappingColumnList;
	}
	public List<ProjectionSourceDTO> getProjectionSourceList() {
		return projectionSourceList;
	}
	public void setProjectionSourceList(List<ProjectionSourceDTO> projectionSourceList) {
		this.projectionSourceList = projectionSourceList;
	}
	public List<SyncOptionAttrDTO> getSyncOptionAttrList() {
		return syncOptionAttrList;
	}
	public void setSyncOptionAttrList(List<SyncOptionAttrDTO> syncOptionAttrList) {
		this.syncOptionAttrList = syncOptionAttrList;
	}
	
}
