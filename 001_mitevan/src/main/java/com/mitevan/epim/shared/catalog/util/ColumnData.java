/*
 * Mutable description of one column: its fName, name, source name, data type, and positions in the
 * table and in the source. It can also collect further ColumnData entries in an overflow list that
 * is created on first add.
 */
package com.mitevan.epim.shared.catalog.util;

import java.util.ArrayList;

public class ColumnData {
	private String fName = "";
	private String name = "";
    private String sourceName = "";
    private String dataType = "";
    private Long tableColumnPosition = null;
    private Long sourceColumnPosition = null;
    /**
     * Null until the first addToOverflowColDataList call, so the getter returns null, not an empty
     * list, when nothing was added.
     */
    private ArrayList<ColumnData> overflowColDataList = null;

    public ColumnData() {}

	/**
	 * Source name and data type stay empty strings and the source position stays null.
	 */
	public ColumnData(String fName, String name, Long tableColPos) {
		this.fName = fName;
		this.name = name;
		this.tableColumnPosition = tableColPos; 
	}
	
	public void addToOverflowColDataList(ColumnData cd) {
		if (overflowColDataList == null) {
			overflowColDataList = new ArrayList<ColumnData>();
		}
		overflowColDataList.add(cd);
	}
	
	public ArrayList<ColumnData> getOverflowColDataList() {
		return overflowColDataList;
	}
	/**
	 * Replaces the list itself. Later adds go into the list passed here, and passing null makes
	 * the next add start a new one.
	 */
	public void setOverflowColDataList(ArrayList<ColumnData> value) {
			this.overflowColDataList = value;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String value) {
		this.dataType = value;
	}
	public String getFname() {
		return fName;
	}
	public void setFname(String value) {
		this.fName = value;
	}
	public String getName() {
		return name;
	}
	public void setName(String value) {
		this.name = value;
	}
	public String getSourceName() {
		return sourceName;
	}
	public void setSourceName(String value) {
		this.sourceName = value;
	}
	public Long getTableColumnPosition() {
		return tableColumnPosition;
	}
	public void setTableColumnPosition(Long value) {
		this.tableColumnPosition = value;
	}	
	public Long getSourceColumnPosition() {
		return sourceColumnPosition;
	}
	public void setSourceColumnPosition(Long value) {
		this.sourceColumnPosition = value;
	}	
}
