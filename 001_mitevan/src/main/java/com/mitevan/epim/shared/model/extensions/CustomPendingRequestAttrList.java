/*
 * Holds one page of pending request attributes plus a separate total row count. Both are exposed
 * through plain getters and setters with no checks.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

import com.mitevan.epim.shared.model.BpendingRequestAttr;

public class CustomPendingRequestAttrList {
   	/**
   	 * Set independently of requestAttrs; nothing here keeps it equal to the list size.
   	 */
   	private Long totalRows = new Long(0);
   	/**
   	 * Starts as an empty list rather than null, so callers can iterate it until setRequestAttrs
   	 * replaces it.
   	 */
   	private ArrayList<BpendingRequestAttr> requestAttrs = new ArrayList<BpendingRequestAttr>();

	public ArrayList<BpendingRequestAttr> getRequestAttrs() {
		return requestAttrs;
	}

	public void setRequestAttrs(ArrayList<BpendingRequestAttr> requestAttrs) {
		this.requestAttrs = requestAttrs;
	}

	public Long getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(Long totalRows) {
		this.totalRows = totalRows;
	}
}
