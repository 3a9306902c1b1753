/*
 * An ArrayList that also carries paging data for one page of a larger result: total rows, page
 * size, current page, page count, and the 1-based inclusive first and last row of the page.
 * setPages stores the inputs and then calls adjustPageAndRowCounts, which works out the page count
 * and the row range. The single-field setters do not recompute anything, so call
 * adjustPageAndRowCounts after using them.
 */
package com.mitevan.epim.shared.util;

import java.util.ArrayList;
import java.util.Collection;

public class PagedArrayList<E> extends ArrayList<E> {
	
	private long totalRows = 0;
	private long rowsPerPage = 10;
	private long currentPage = 1;
	private long totalPages = 0;
	private long startRow = 1;
	private long endRow = 10;

	public PagedArrayList() {
		super();
	}

	public PagedArrayList(int initialCapacity) {
		super(initialCapacity);
	}

	public PagedArrayList(Collection<? extends E> c) {
		super(c);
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

	public long getStartRow() {
		return startRow;
	}


	public long getEndRow() {
		return endRow;
	}
	
	
	public void setPages(long totalRows, long currentPage, long rowsPerPage) {
		this.totalRows = totalRows;
		this.currentPage = currentPage <= 0 ? 1 : currentPage;
		// A page size of zero or less is ignored, and the size already held is kept.
		this.rowsPerPage = rowsPerPage <= 0 ? this.rowsPerPage : rowsPerPage;		
		this.adjustPageAndRowCounts();
	}
	
	public void adjustPageAndRowCounts() {
		
		// With no rows, startRow and endRow are both 0 and the result is reported as page 1 of 1.
		if(this.totalRows == 0) {  		
			startRow = 0;
			endRow = 0;
			currentPage = 1;
			totalPages = 1;
		} else if(this.rowsPerPage == 0) {
			startRow = 1;
			endRow = this.totalRows;
			currentPage = 1;
			totalPages = 1;
		} else {
			// This is a rounded-up division. For example, 25 rows at 10 per page gives 3 pages, so
			// a request for page 5 is clamped to 3, which yields rows 21 to 25.
			totalPages = this.totalRows % this.rowsPerPage == 0 ? this.totalRows/this.rowsPerPage : (this.totalRows/this.rowsPerPage) + 1;
		    if(currentPage > totalPages) currentPage = totalPages;
			startRow = this.rowsPerPage * (currentPage > 0 ? (currentPage - 1) : 0) + 1; //Row count is 1 base.
			endRow = (this.currentPage * this.rowsPerPage) > this.totalRows ? this.totalRows : this.currentPage * this.rowsPerPage;
		}
	}
	
}
