/*
 * Holds one attribute's sync option: its own id, the attribute, a data source and an override
 * indicator, all nullable Longs with plain accessors.
 */
package com.mitevan.epim.restservice.model;

public class SyncOptionAttrDTO
{
	private Long syncOptionAttrId;

	/**
	 * Constant shared by every instance; within this class only the static getter below reads it,
	 * and it returns the same string unchanged.
	 */
	public static final String ATTRIBUTE_bformatAttr = "bformatAttr";
	private Long attributeId;
	private Long dataSourceId;
	private Long overrideOptionInd;

	public Long getSyncOptionAttrId() {
		return syncOptionAttrId;
	}
	public void setSyncOptionAttrId(Long syncOptionAttrId) {
		this.syncOptionAttrId = syncOptionAttrId;
	}
	public Long getAttributeId() {
		return attributeId;
	}
	public void setAttributeId(Long attributeId) {
		this.attributeId = attributeId;
	}
	public Long getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	public Long getOverrideOptionInd() {
		return overrideOptionInd;
	}
	public void setOverrideOptionInd(Long overrideOptionInd) {
		this.overrideOptionInd = overrideOptionInd;
	}

	public static String getAttributeBformatattr() {
		return ATTRIBUTE_bformatAttr;
	}
}
