/*
 * Groups audit records as rows, where each row is a list of AuditObject entries. It keeps them
 * together with a total row count and a list of headers for the primary-key columns.
 */
package com.mitevan.epim.shared.model.extensions;

import java.util.ArrayList;

public class AuditObjectList {
    private Long totalRows = new Long(0);
    private ArrayList<ArrayList<AuditObject>> items = new ArrayList<ArrayList<AuditObject>>();
    private ArrayList<String> primaryKeyHeaderList = new ArrayList<String>();

    public AuditObjectList() {}

    /**
     * Leaves primaryKeyHeaderList at its empty default. totalRows is stored as given, and nothing
     * here ties it to items.size().
     */
    public AuditObjectList(Long numRows, ArrayList<ArrayList<AuditObject>> inItems) {
        this.totalRows = numRows;
        this.items = inItems;
    }
    
    public void setItems(ArrayList<ArrayList<AuditObject>> inItems) {
        this.items = inItems;
    }
    
    public ArrayList<ArrayList<AuditObject>> getItems() {
        return items;
    }
    
    public Long getTotalRows() {
        return totalRows;
    }
    
    public void setTotalRows(Long inTotalRows) {
        this.totalRows = inTotalRows;
    }
    
    public void setPrimaryKeyHeaderList(ArrayList<String> priKeyHeaderList) {
        this.primaryKeyHeaderList = priKeyHeaderList;
    }
    
    public ArrayList<String> getPrimaryKeyHeaderList() {
        return primaryKeyHeaderList;
    }
}
