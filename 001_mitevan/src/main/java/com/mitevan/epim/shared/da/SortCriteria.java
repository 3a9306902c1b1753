/*
 * Describes how to order search results: a sort key, an optional link id, and a direction flag.
 * Several methods read or set the same flag, so isAscending and getAscendingOrder always agree.
 */
package com.mitevan.epim.shared.da;

import java.io.Serializable;

public class SortCriteria implements Serializable {
	
    private String sortLinkId;
    private String  sortKey;
    /**
     * False when built with the no-argument constructor, true when built with a sort key.
     */
    private boolean ascending;
                
    /**
     * Default constructor for the SortCriteria class
     */
    public SortCriteria()
    {
    }

    public SortCriteria(String sortKeyIn) {
        sortKey = sortKeyIn;
        ascending = true;
    }
    
    public String getSortLinkId() {
		return sortLinkId;
	}
	public void setSortLinkId(String sortLinkId) {
		this.sortLinkId = sortLinkId;
	}

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKeyIn) {
        sortKey = sortKeyIn;
    }

    public boolean getAscendingOrder() {
        return ascending;
    }

    public void setAscendingOrder(boolean ascendingIn) {
        ascending = ascendingIn;
    }
    
    /**
     * Same effect as setAscending(true) and setAscendingOrder(true).
     */
    public void setAscending() {
        ascending = true;
    }
    
    public boolean isAscending() {
    	return ascending;
    }
    
    /**
     * Only way besides the boolean setters to select descending order.
     */
    public void setDecending() {
        ascending = false;
    }
    
	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

    /**
     * Returns a String representation
     */
    @Override
    public String toString() {
        return "sortKey=" + sortKey + ",ascending_=" + ascending;
    }
}
