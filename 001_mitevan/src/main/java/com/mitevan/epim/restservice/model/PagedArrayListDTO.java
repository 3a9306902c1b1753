/*
 * Returns one page of rows of type T together with its paging counters. Nothing here computes or
 * checks the counters, so the code that fills it must set totalRows, rowsPerPage, currentPage and
 * totalPages consistently.
 */
package com.mitevan.epim.restservice.model;

import java.util.ArrayList;

/**
 * One page of a list (the fields of shared.util.PagedArrayList) with the page's rows in objList.
 */
public class PagedArrayListDTO<T> extends BaseDTO {

	/**
	 * Holds only the current page's rows; the list is kept by reference and is null until set.
	 */
	private ArrayList<T> objList;
	private long totalRows;
	private long rowsPerPage;
	private long currentPage;
	private long totalPages;

	public ArrayList<T> getObjList() {
		return objList;
	}
	public void setObjList(ArrayList<T> objList) {
		this.objList = objList;
	}
	public long getTotalRows() {
		return totalRows;
	}
	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}
	public long getRowsPerPage() {
		return rowsPerPage;
	}
	public void setRowsPerPage(long rowsPerPage) {
		this.rowsPerPage = rowsPerPage;
	}
	public long getCurrentPage() {
		return currentPage;
	}
	public void setCurrentPage(long currentPage) {
		this.currentPage = currentPage;
	}
	public long getTotalPages() {
		return totalPages;
	}
	public void setTotalPages(long totalPages) {
		this.totalPages = totalPages;
	}
}
